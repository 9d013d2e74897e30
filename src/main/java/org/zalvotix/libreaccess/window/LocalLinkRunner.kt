/*
 * Builds a libreaccess command, adding pkexec in front when root is wanted and the process user is
 * not root, and runs it on the IO dispatcher. Failures come back as LinkRun values instead of
 * exceptions: 124 on timeout and 127 when the process cannot start.
 */
package org.zalvotix.libreaccess.window

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.zalvotix.admin.linkaccess.LinkRun
import org.zalvotix.admin.linkaccess.LinkRunner

/**
 * Runs libreaccess on the machine the window is on. Runs that need root go
 * through pkexec unless the window already runs as root.
 */
class LocalLinkRunner(
    private val libreaccess: String = "/usr/bin/libreaccess",
    private val pkexec: String = "pkexec",
) : LinkRunner {

    override suspend fun run(argv: List<String>, root: Boolean, timeoutSec: Int, stdin: String?): LinkRun =
        withContext(Dispatchers.IO) {
            val cmd = if (root && !isRoot()) listOf(pkexec, libreaccess) + argv
                      else listOf(libreaccess) + argv
            try {
                val p = ProcessBuilder(cmd).redirectErrorStream(false).start()
                val out = StringBuffer(); val err = StringBuffer()
                // Each stream is drained on its own thread so a full pipe cannot stall the child
                // while this thread waits.
                val to = Thread { p.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } }.apply { isDaemon = true; start() }
                val te = Thread { p.errorStream.bufferedReader().forEachLine { err.append(it).append('\n') } }.apply { isDaemon = true; start() }
                // Stdin is always closed, even when null, so the child sees end of input; a failed
                // write is ignored.
                runCatching { p.outputStream.use { s -> if (stdin != null) s.write(stdin.toByteArray()) } }
                if (!p.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS)) {
                    // A normal stop comes first, then a forced kill after two seconds; whatever
                    // output was gathered so far is returned.
                    p.destroy()
                    if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
                    LinkRun(124, out.toString(), err.toString())
                } else {
                    // Each join is capped at one second so a stuck reader cannot hang the call.
                    to.join(1000); te.join(1000)
                    val code = p.exitValue()
                    // pkexec exits with 126/127 when authentication is dismissed or refused
                    if (root && (code == 126 || code == 127) && argv.isNotEmpty())
                        LinkRun(1, out.toString(), "This needs the administrator password, and it was not given.")
                    else LinkRun(code, out.toString(), err.toString())
                }
            } catch (e: IOException) {
                LinkRun(127, "", "libreaccess is not installed here.")
            }
        }

    private fun isRoot(): Boolean = System.getProperty("user.name") == "root"
}
