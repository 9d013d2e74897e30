/*
 * Starts a desktop window that lists this computer's joined computers and keeps a tray icon for
 * reopening it. A `--version` flag exits early; otherwise the process claims a single-instance
 * file in the runtime directory and builds a `LinkedComputersState` over a `CommandLinkBackend`
 * driven by `LocalLinkRunner`. Inside the Compose application, `visible` decides whether the real
 * window exists, and `asked` is bumped to raise it. Coroutines refresh the joined list every 15
 * seconds and check sign-in every 5 seconds while shown. The tray tries SNI first, falls back to
 * the AWT tray, and with neither the window stays shown and closing it quits.
 */
package org.zalvotix.libreaccess.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.SystemTray
import java.io.File
import java.net.InetAddress

import javax.imageio.ImageIO

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.zalvotix.admin.desktop.SniTray
import org.zalvotix.admin.desktop.TrayEntry
import org.zalvotix.admin.linkaccess.CommandLinkBackend
import org.zalvotix.admin.linkaccess.JoinedComputer
import org.zalvotix.admin.linkaccess.LibreAccessWindowUi
import org.zalvotix.admin.linkaccess.LinkedComputersState
import org.zalvotix.admin.linkaccess.trayLevel
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.TrayLevel

/** Name printed by `--version`; the app version follows after a space. */
const val VERSION_LINE = "LibreAccess window"

/**
 * Window application: one instance per session, showing this computer's
 * joined computers, with a tray icon (SNI, or the AWT tray as fallback).
 */
fun main(args: Array<String>) {
    // This check comes before the instance claim, so it prints even while another copy holds it;
    // with no `jpackage.app-version` property it prints "LibreAccess window dev".
    if ("--version" in args) {
        println("$VERSION_LINE ${System.getProperty("jpackage.app-version") ?: "dev"}")
        return
    }
    // `XDG_RUNTIME_DIR` is preferred; when it is unset the JVM temp directory is used.
    val runDir = File(System.getenv("XDG_RUNTIME_DIR") ?: System.getProperty("java.io.tmpdir"))
    // A null claim makes `main` return without building any UI.
    val single = Single.claim(File(runDir, "libreaccess-window.sock")) ?: return
    // The hook releases the claim on `exitProcess(0)` as well as on a normal JVM exit.
    Runtime.getRuntime().addShutdownHook(Thread { single.close() })

    // Keeps only the first label, so "box.lan" becomes "box"; an exception or a blank name gives
    // "this computer".
    val here = runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }
        .getOrNull()?.takeIf { it.isNotBlank() } ?: "this computer"
    // LIBREACCESS names another libreaccess command, such as the stand-in stubs/libreaccess.
    val runner = System.getenv("LIBREACCESS")?.let { LocalLinkRunner(it) } ?: LocalLinkRunner()
    val local = LinkedComputersState(
        CommandLinkBackend(
            "This computer: $here",
            runner,
            { System.currentTimeMillis() },
            user = System.getProperty("user.name"),
        ),
    )

    application {
        var visible by remember { mutableStateOf(true) }
        // `asked` only ever grows; each change re-keys the `toFront` effect inside the window.
        var asked by remember { mutableStateOf(0) } // each open request raises the window again
        // Requests arriving through `single` both show the window and raise it; nothing needs
        // undoing on dispose.
        DisposableEffect(Unit) { single.listen { visible = true; asked++ }; onDispose { } }
        // Background read of the joined computers.
        var joined by remember { mutableStateOf<List<JoinedComputer>>(emptyList()) }
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) {
                while (true) {
                    // This runs forever on the IO dispatcher; when `whitelistState()` is not ok,
                    // the list is cleared instead of keeping stale entries.
                    joined = if (runner.whitelistState().ok) runner.listJoined() else emptyList()
                    delay(15_000)
                }
            }
        }
        // Recomputed on every recomposition, so the tooltip and icon follow the current state.
        val level = local.trayLevel()

        // Polls the local state while the window is shown.
        LaunchedEffect(visible) {
            // Restarts whenever `visible` changes and stops once it is false; the first check
            // comes 5 seconds after the window appears. When sign-in becomes needed the window is
            // raised once, as the user must act.
            var signIn = false
            while (visible) {
                delay(5_000)
                val needs = local.backend.needsSignIn()
                if (needs && !signIn) asked++
                signIn = needs
            }
        }

        // Loaded once; a missing resource or a read failure gives null, which skips both the SNI
        // and AWT trays.
        val icon = remember {
            runCatching { ImageIO.read(object {}.javaClass.getResourceAsStream("/libreaccess-window.png")) }
                .getOrNull()
        }
        val tipText = "LibreAccess: " + when (level) {
            TrayLevel.GOOD -> "all well"
            TrayLevel.NEEDS -> "something waits for your Yes"
            TrayLevel.FAILED -> "everything is stopped"
        }
        // Rebuilt on each recomposition; the status item turns "LibreAccess: all well" into "All
        // well".
        val trayEntries = listOf(
            TrayEntry.Item("Open LibreAccess", onClick = { visible = true; asked++ }),
            // Status line, not clickable.
            TrayEntry.Item(tipText.removePrefix("LibreAccess: ").replaceFirstChar { it.uppercase() }, false),
            TrayEntry.Separator,
            TrayEntry.Item("Quit", onClick = { exitProcess(0) }),
        )
        var sniTray by remember { mutableStateOf<SniTray?>(null) }
        var sniTried by remember { mutableStateOf(false) }
        // `sniTried` is set after the attach attempt whether it succeeded or not, and also when
        // there is no icon, so the fallback decision waits for this.
        LaunchedEffect(Unit) {
            if (icon != null) {
                sniTray = withContext(Dispatchers.IO) {
                    SniTray.attach(icon, level, tipText, trayEntries) { visible = true; asked++ }
                }
            }
            sniTried = true
        }
        // Keeps the SNI icon in step with the current state, also when the state changed while
        // the attach was still under way.
        LaunchedEffect(level, tipText, sniTray) {
            // Does nothing while `sniTray` is null.
            sniTray?.update(icon, level, tipText, trayEntries)
        }
        DisposableEffect(Unit) { onDispose { sniTray?.close() } }

        // No SNI host: the AWT tray steps in where supported.
        val useFallback = sniTried && sniTray == null && icon != null && SystemTray.isSupported()
        LaunchedEffect(sniTried, sniTray) {
            // Without any tray the window is the only way in: keep it shown.
            if (sniTried && sniTray == null && !useFallback) visible = true
        }
        if (useFallback) {
            // The dotted 64-pixel bitmap is rebuilt only when `level` changes.
            val stateIcon = remember(level) {
                BitmapPainter(
                    SniTray.dotted(SniTray.sized(icon, 64), level).toComposeImageBitmap(),
                )
            }
            // `onAction` only sets `visible` and leaves `asked` alone, so it does not raise a
            // window that is already shown.
            Tray(
                icon = stateIcon,
                tooltip = tipText,
                onAction = { visible = true },
            ) {
                Item("Open LibreAccess", onClick = { visible = true; asked++ })
                Separator()
                Item("Quit", onClick = { exitProcess(0) })
            }
        }

        if (visible) {
            // Closing hides the window when `sniTray` is set or `useFallback` holds; otherwise it
            // exits the process.
            Window(
                onCloseRequest = {
                    // With a tray the window only hides; without any tray closing quits.
                    if (sniTray != null || useFallback) visible = false else exitProcess(0)
                },
                state = rememberWindowState(
                    position = WindowPosition.PlatformDefault,
                    size = DpSize(560.dp, 820.dp),
                ),
                title = "LibreAccess",
                icon = icon?.let { BitmapPainter(it.toComposeImageBitmap()) },
            ) {
                // Raise the window on every open request.
                LaunchedEffect(asked) { window.toFront() }
                NebulaBackground {
                    Column(Modifier.padding(20.dp)) {
                        // The list is passed as a lambda, so the UI reads the latest `joined`
                        // value each time it calls it.
                        LibreAccessWindowUi(
                            here,
                            local,
                            joinedComputers = { joined },
                        )
                    }
                }
            }
        } else {
            // A hidden window keeps the application running behind the tray.
            Window(onCloseRequest = {}, visible = false) { }
        }
    }
}
