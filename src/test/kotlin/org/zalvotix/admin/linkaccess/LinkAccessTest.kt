/*
 * Drives LinkedComputersState and CommandLinkBackend against the libreaccess that StubHome's
 * runner calls. Each test lays the links file first. Every action lists again, so the asserts on
 * state.links after each call read the file as the action left it. One test replaces the runner
 * with an inline recorder of argv, root and stdin. Another runs shellQuote through sh.
 */
package org.zalvotix.admin.linkaccess

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.ui.TrayLevel
import org.zalvotix.libreaccess.window.LocalLinkRunner

class LinkAccessTest {
    @Test
    fun theLinksFollowEachActionAndTheTrayLevelWithThem() = runBlocking {
        // Each line "name state" becomes one Link, in the order it was written.
        StubHome.lay("links" to "box on\nlab waiting\nnas paused\n")
        val state = StubHome.state()
        state.refresh()
        assertEquals(listOf(Link("box", "on"), Link("lab", "waiting"), Link("nas", "paused")), state.links)
        // lab is waiting, the list went well and not every link is stopped, so the level is NEEDS.
        assertEquals(TrayLevel.NEEDS, state.trayLevel())

        // StubHome.state() fixes the user as ann and the clock at 42. The logged line checked
        // later carries both.
        state.grant("lab")
        assertEquals("on", state.links.single { it.name == "lab" }.state)
        assertEquals(TrayLevel.GOOD, state.trayLevel())
        state.pause("box")
        state.resume("nas")
        state.remove("lab")
        assertEquals(listOf(Link("box", "paused"), Link("nas", "on")), state.links)

        state.log()
        assertTrue(state.logLines.toString(), state.logLines.any { "Yes for lab from ann at 42" in it })

        state.kill()
        // After kill every link is stopped. The list is not empty, so trayLevel gives FAILED even
        // though the list itself went well.
        assertTrue(state.links.all { it.state == "stopped" })
        assertEquals(TrayLevel.FAILED, state.trayLevel())
    }

    @Test
    fun aFailedRunShowsItsOwnWordsAndAFailedListFailsTheTray() = runBlocking {
        StubHome.lay("links" to "box on\n")
        val state = StubHome.state()
        // The failed pause sets message from the trimmed err. The refresh after it goes well and
        // leaves message as it is, so the tray stays GOOD.
        state.pause("ghost")
        assertEquals("libreaccess: there is no link named 'ghost'", state.message)
        assertEquals(TrayLevel.GOOD, state.trayLevel())
        state.pause("box")
        // A run that goes well sets message back to null.
        assertEquals(null, state.message)

        // This message comes from the runner's err for a missing program, not from say's fallback.
        // The failed list gives listFailed, and so FAILED.
        val missing = LinkedComputersState(CommandLinkBackend("t", LocalLinkRunner("/nonexistent/libreaccess"), { 0L }, "ann"))
        missing.refresh()
        assertEquals("libreaccess is not installed here.", missing.message)
        assertEquals(TrayLevel.FAILED, missing.trayLevel())
    }

    @Test
    fun onlyTheChangingRequestsAskForRoot() = runBlocking {
        val asked = mutableListOf<Pair<String, Boolean>>()
        var input: String? = null
        val runner = object : LinkRunner {
            override suspend fun run(argv: List<String>, root: Boolean, timeoutSec: Int, stdin: String?): LinkRun {
                asked += argv.joinToString(" ") to root
                if (stdin != null) input = stdin
                return LinkRun(0, "[]")
            }
        }
        // With the clock fixed at 7 and the user ann, grant's input line must be exactly "a ann
        // 7\n".
        val backend = CommandLinkBackend("t", runner, { 7L }, "ann")
        backend.list(); backend.log(20); backend.pause("a"); backend.resume("a"); backend.remove("a")
        backend.grant("a"); backend.kill()
        assertEquals(
            listOf(
                "access link list --json" to false, "access log --last 20" to false,
                "access link pause a" to true, "access link resume a" to true, "access link remove a" to true,
                "access grant --batch" to true, "access kill" to true,
            ),
            asked,
        )
        assertEquals("a ann 7\n", input)
    }

    @Test
    fun needsSignInOnlyWhenTheVersionProbeAnswers255() = runBlocking {
        // The probe gives 255 only after the needs-signin file is made, so the same backend
        // answers false and then true.
        StubHome.lay("links" to "")
        val backend = StubHome.state().backend
        assertFalse(backend.needsSignIn())
        File(StubHome.dir, "needs-signin").createNewFile()
        assertTrue(backend.needsSignIn())
    }

    @Test
    fun aQuotedWordComesBackWholeThroughTheShell() {
        // The word holds a single quote, double quotes, $HOME, backticks, a backslash and a glob
        // star. The shell would change or split any of them if the quoting failed. printf %s gives
        // it back unchanged.
        val word = "it's a \"test\" \$HOME `x` \\ *"
        val p = ProcessBuilder("sh", "-c", "printf %s " + shellQuote(word)).start()
        assertEquals(word, p.inputStream.bufferedReader().readText())
    }
}
