/*
 * Carries the window's requests to a remote dealer through an ssh subprocess. run first translates
 * argv with verbFor and refuses unmapped requests without starting anything. remote then builds
 * the ssh command, drains both output streams on background threads while feeding stdin, and waits
 * with a deadline. A version request is answered by sending list and rewriting its outcome.
 */
package org.zalvotix.libreaccess.window

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalvotix.admin.linkaccess.LinkRun
import org.zalvotix.admin.linkaccess.LinkRunner
import org.zalvotix.admin.linkaccess.shellQuote

/**
 * [LinkRunner] over SSH for a manage link: `ssh la-<name> libreaccess run
 * libreaccess:manage <verb> [args]`. Only the requests [verbFor] maps are
 * sent; anything else is refused locally.
 *
 * @param link the link's name; the ssh host alias is `la-<link>`
 * @param ssh  the ssh executable
 */
class ManageRunner(
    private val link: String,
    private val ssh: String = "ssh",
) : LinkRunner {

    override suspend fun run(
        argv: List<String>,
        root: Boolean,
        timeoutSec: Int,
        stdin: String?,
    ): LinkRun {
        // A null verb means the request is outside the mapped set, so exit 1 and the message come
        // back without ssh ever starting.
        val verb = verbFor(argv)
            ?: return LinkRun(1, "", "libreaccess: not available through a link")

        // The version probe: a fixed version when the link answers, 127 when
        // the far side refuses, and the raw result when ssh fails or times out.
        val probe = argv == listOf("version")
        val r = remote(verb, stdin, timeoutSec)
        return if (probe) when {
            // Any success on list shows the link answers, so the list output is dropped in favor
            // of a fixed version line.
            r.exit == 0 -> LinkRun(0, "libreaccess 0.4.0\n")
            r.exit == 255 || r.timedOut -> r
            else -> LinkRun(127, "", r.err)
        } else r
    }

    private suspend fun remote(verb: List<String>, stdin: String?, timeoutSec: Int): LinkRun =
        withContext(Dispatchers.IO) {
            // The words cross ssh as one string the far side re-splits, so each
            // one is sent as a quoted word.
            val words = listOf("libreaccess", "run", "libreaccess:manage") + verb
            // BatchMode makes ssh fail rather than prompt, so an unattended call cannot hang on a
            // password. Each word passes through shellQuote, and the words are joined by spaces
            // into one argument after the host alias.
            val cmd = listOf(
                ssh, "-o", "BatchMode=yes", "-o", "ConnectTimeout=10",
                "la-$link", words.joinToString(" ") { shellQuote(it) },
            )
            val p = try {
                ProcessBuilder(cmd).start()
            } catch (e: IOException) {
                // A failure to start ssh at all is reported as 255, the code the version probe
                // passes through as an ssh failure.
                return@withContext LinkRun(255, "", "")
            }
            val out = StringBuilder()
            val err = StringBuilder()
            // Each stream is drained on its own thread so a full pipe cannot stall the process
            // before waitFor returns. Every line read gets a trailing newline.
            val t1 = Thread { p.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } }
                .apply { isDaemon = true; start() }
            val t2 = Thread { p.errorStream.bufferedReader().forEachLine { err.append(it).append('\n') } }
                .apply { isDaemon = true; start() }
            // The input is closed even when stdin is null, so the far side sees end of input. A
            // write error, such as the process having already exited, is ignored.
            runCatching { p.outputStream.use { if (stdin != null) it.write(stdin.toByteArray()) } }
            if (!p.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS)) {
                p.destroy()
                // On timeout the process is destroyed, and whatever was read so far is returned
                // with exit 124.
                return@withContext LinkRun(124, out.toString(), err.toString())
            }
            // The readers may still hold the last bytes after the process exits, so each is given
            // up to one second to finish.
            t1.join(1000); t2.join(1000)
            LinkRun(p.exitValue(), out.toString(), err.toString())
        }

    companion object {
        /**
         * Map the window's requests to the dealer's verbs; null for a request
         * the link may not carry.
         */
        fun verbFor(argv: List<String>): List<String>? = when {
            // version maps to list so the probe goes through the real manage command, and run then
            // rewrites the result.
            argv == listOf("version") -> listOf("list")
            argv == listOf("access", "link", "list", "--json") -> listOf("list")
            // For pause, resume and remove, the fourth word is passed on. For example, access link
            // pause x becomes pause x.
            argv.take(3) == listOf("access", "link", "pause") -> listOf("pause", argv[3])
            argv.take(3) == listOf("access", "link", "resume") -> listOf("resume", argv[3])
            argv.take(3) == listOf("access", "link", "remove") -> listOf("remove", argv[3])
            // Any grant containing --batch becomes a bare grant-batch, and all other words are
            // dropped.
            argv.take(2) == listOf("access", "grant") && "--batch" in argv -> listOf("grant-batch")
            argv.take(2) == listOf("access", "kill") -> listOf("kill")
            argv.take(3) == listOf("access", "log", "--last") -> listOf("log", "--last", argv[3])
            else -> null
        }
    }
}
