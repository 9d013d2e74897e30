/*
 * One run of the libreaccess command, wherever it ran: the runner contract that LocalLinkRunner
 * and ManageRunner fill, and the quoting their words need when they cross a shell.
 */
package org.zalvotix.admin.linkaccess

/** Exit code and output of one run; both runners give 124 when the run timed out. */
data class LinkRun(val exit: Int, val out: String, val err: String = "") {
    val ok: Boolean get() = exit == 0
    val timedOut: Boolean get() = exit == 124
}

/** Runs libreaccess with [argv]; [root] asks for administrator rights, [stdin] is fed to it. */
interface LinkRunner {
    suspend fun run(argv: List<String>, root: Boolean = false, timeoutSec: Int = 30, stdin: String? = null): LinkRun
}

/** [word] as one POSIX-shell word: single-quoted, each `'` written as `'\''`. */
fun shellQuote(word: String): String = "'" + word.replace("'", "'\\''") + "'"
