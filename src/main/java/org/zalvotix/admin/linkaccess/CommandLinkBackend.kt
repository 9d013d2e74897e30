/*
 * Turns the window's requests into libreaccess command lines and hands them to a LinkRunner.
 * Requests that change the links run as root; reading the list, the log and the version does not.
 */
package org.zalvotix.admin.linkaccess

/**
 * The requests one panel makes of one computer's libreaccess.
 *
 * @param title what the panel is headed with
 * @param clock the time a Yes is recorded with, in milliseconds
 * @param user  who says Yes
 */
class CommandLinkBackend(
    val title: String,
    private val runner: LinkRunner,
    private val clock: () -> Long,
    private val user: String,
) {
    /** The version probe came back 255: ssh could not sign in, or libreaccess wants its user to sign in first. */
    suspend fun needsSignIn(): Boolean = runner.run(listOf("version")).exit == 255

    suspend fun list(): LinkRun = runner.run(listOf("access", "link", "list", "--json"))
    suspend fun pause(name: String): LinkRun = runner.run(listOf("access", "link", "pause", name), root = true)
    suspend fun resume(name: String): LinkRun = runner.run(listOf("access", "link", "resume", name), root = true)
    suspend fun remove(name: String): LinkRun = runner.run(listOf("access", "link", "remove", name), root = true)

    /** One Yes for the waiting link [name]: a line `NAME USER MILLIS` on the batch's input. */
    suspend fun grant(name: String): LinkRun =
        runner.run(listOf("access", "grant", "--batch"), root = true, stdin = "$name $user ${clock()}\n")

    suspend fun kill(): LinkRun = runner.run(listOf("access", "kill"), root = true)
    suspend fun log(last: Int): LinkRun = runner.run(listOf("access", "log", "--last", "$last"))
}
