/*
 * Tests the window program: main's --version output, and that a started window stays shown when
 * sign-in is needed. It also covers Single's one-instance claim on a socket file, the joined
 * computers read with whitelist commands and managed through ManageRunner, and how ManageRunner
 * maps argv. The tests that run libreaccess lay StubHome's folder first.
 */
package org.zalvotix.libreaccess.window

import java.awt.Frame
import java.awt.Window
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.linkaccess.Link
import org.zalvotix.admin.linkaccess.LinkRun
import org.zalvotix.admin.linkaccess.StubHome

class WindowTest {
    @Test
    fun versionPrintsTheNameAndDev() {
        val out = ByteArrayOutputStream()
        val before = System.out
        // System.out is swapped and put back in finally, so a main that throws cannot leave later
        // output going into the buffer.
        System.setOut(PrintStream(out, true))
        try { main(arrayOf("--version")) } finally { System.setOut(before) }
        assertEquals("LibreAccess window dev", out.toString().trim())
    }

    @Test
    fun theStartedWindowStaysShownWhenSignInIsNeeded() {
        // The build points LIBREACCESS at the stand-in and XDG_RUNTIME_DIR at a folder of its own.
        StubHome.lay("links" to "box on\n", "needs-signin" to "")
        // main runs on a daemon thread so the test thread can poll for the window, and a main that
        // keeps running cannot hold the JVM open.
        thread(isDaemon = true) { main(emptyArray()) }
        fun shown() = Window.getWindows().any { it.isShowing && (it as? Frame)?.title == "LibreAccess" }
        // The loop polls every 100 ms for up to 20 seconds for a showing Frame titled LibreAccess.
        val until = System.currentTimeMillis() + 20_000
        while (!shown() && System.currentTimeMillis() < until) Thread.sleep(100)
        assertTrue(shown())
        Thread.sleep(7_000) // past the first sign-in check
        // The second check shows that the sign-in result neither closed nor hid the window.
        assertTrue(shown())
    }

    @Test
    fun aSecondClaimRaisesTheFirstAndALeftoverFileIsClaimedAnew() {
        val file = File(Files.createTempDirectory("single").toFile(), "window.sock")
        // The first claim must succeed. A second claim on the same file gives null and instead
        // makes the first's listen callback run, which counts the latch down.
        val first = Single.claim(file)!!
        val shown = CountDownLatch(1)
        first.listen { shown.countDown() }
        assertNull(Single.claim(file))
        assertTrue(shown.await(5, TimeUnit.SECONDS))
        first.close()
        // After close, an empty file is left at the path. Claiming again must still succeed.
        file.writeText("")
        Single.claim(file)!!.close()
    }

    @Test
    fun theJoinedComputersComeFromLibreaccessAndAreManagedOverSsh() = runBlocking {
        // Only alpha gets a links folder. beta has none, so its list fails.
        StubHome.lay("joined" to "alpha\nbeta\n", "computers/alpha/links" to "web on\ncam waiting\n")
        val runner = StubHome.runner()
        // whitelistState is ok while the joined file exists. Deleting the file below makes it
        // fail.
        assertTrue(runner.whitelistState().ok)
        val joined = runner.listJoined()
        assertEquals(listOf("alpha", "beta"), joined.map { it.name })

        val alpha = joined[0].state
        alpha.grant("cam")
        alpha.pause("web")
        // grant and pause both went through ManageRunner for alpha, and each relist shows web
        // paused and cam on.
        assertEquals(listOf(Link("web", "paused"), Link("cam", "on")), alpha.links)
        alpha.log()
        assertTrue(alpha.logLines.toString(), alpha.logLines.any { "Yes for cam" in it })

        val beta = joined[1].state
        beta.refresh()
        assertTrue(beta.listFailed)
        // beta's message is ssh's own err line, passed through say as it is.
        assertEquals("ssh: Could not resolve hostname la-beta: Name or service not known", beta.message)

        File(StubHome.dir, "joined").delete()
        assertFalse(runner.whitelistState().ok)
    }

    @Test
    fun manageRunnerMapsRefusesAndAnswersTheVersionProbe() = runBlocking {
        // By these examples, verbFor drops the access and link words, turns grant --batch into
        // grant-batch, and keeps the arguments of log.
        assertEquals(listOf("pause", "web"), ManageRunner.verbFor(listOf("access", "link", "pause", "web")))
        assertEquals(listOf("grant-batch"), ManageRunner.verbFor(listOf("access", "grant", "--batch")))
        assertEquals(listOf("log", "--last", "5"), ManageRunner.verbFor(listOf("access", "log", "--last", "5")))
        // Refused before ssh starts: a missing ssh would have answered 255.
        assertEquals(
            LinkRun(1, "", "libreaccess: not available through a link"),
            ManageRunner("alpha", "/nonexistent/ssh").run(listOf("whitelist", "list")),
        )

        StubHome.lay("computers/alpha/links" to "")
        // The same version probe goes to two computers: alpha gives 0 with a version line, and
        // beta gives 255, which needsSignIn reads as sign-in needed.
        val version = listOf("version")
        assertEquals(LinkRun(0, "libreaccess 0.4.0\n"), ManageRunner("alpha", "stubs/ssh").run(version))
        assertEquals(255, ManageRunner("beta", "stubs/ssh").run(version).exit)
        // Any other failure of the far side reads as "no libreaccess there".
        assertEquals(127, ManageRunner("alpha", "false").run(version).exit)
    }
}
