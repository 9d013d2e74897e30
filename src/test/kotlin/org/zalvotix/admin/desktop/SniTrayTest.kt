/*
 * Checks the tray item over a real session bus. It attaches a SniTray, then reads it back over a
 * second, unshared D-Bus connection, the way a panel would: the watcher's list of registered
 * items, the item's tooltip and icon pixmaps, and the menu layout. It then clicks a menu entry and
 * moves the tray to another level. The click is checked before the update. The connection is
 * closed by use before tray.close().
 */
package org.zalvotix.admin.desktop

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.ui.TrayLevel

/** Needs a session bus with a StatusNotifierWatcher on it, as .ci/run starts. */
class SniTrayTest {
    @Test
    fun theItemIsListedAndAnswersItsTooltipMenuClickAndLevel() {
        val icon = ImageIO.read(javaClass.getResourceAsStream("/libreaccess-window.png"))
        // The click comes in by way of the bus and not from the test's own call, so a latch counts
        // it and await waits for it.
        val clicked = CountDownLatch(1)
        val entries = listOf(
            TrayEntry.Item("Open LibreAccess", onClick = { clicked.countDown() }),
            TrayEntry.Item("All well", false),
            TrayEntry.Separator,
            TrayEntry.Item("Quit"),
        )
        // The `!!` fails the test at once if attach gives null.
        val tray = SniTray.attach(icon, TrayLevel.GOOD, "LibreAccess: all well", entries) {}!!
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { c ->
            val watcher = c.getRemoteObject(SniTray.WATCHER, "/StatusNotifierWatcher", Properties::class.java)
            // The test expects the item under this service name: the process's pid with the suffix
            // -1.
            val svc = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            assertTrue(TrayRegistration.listed(watcher.Get<List<String>>(SniTray.WATCHER, "RegisteredStatusNotifierItems"), svc))

            val item = c.getRemoteObject(svc, SniTray.ITEM, Properties::class.java)
            fun prop(name: String): Any? = item.Get<Any>("org.kde.StatusNotifierItem", name)
            // Each pixmap crosses the bus as (width, height, bytes); the level's dot is in the bytes.
            fun shows(level: TrayLevel) = (prop("IconPixmap") as List<*>).map { (it as Array<*>)[2] } ==
                SniTray.pixmapsOf(TrayArt.prepare(icon), level).map { it.data.toList() }
            // ToolTip is a struct whose third field, index 2, is the title text.
            assertEquals("LibreAccess: all well", (prop("ToolTip") as Array<*>)[2])
            assertTrue(shows(TrayLevel.GOOD))

            val menu = c.getRemoteObject(svc, SniTray.MENU, DbusMenu::class.java)
            // GetLayout(0, -1, ...) asks for the root with every level below it. Each child is a
            // struct whose second field is its property map. The separator has no label, so it
            // maps to null.
            val labels = menu.GetLayout(0, -1, emptyList()).layout.children
                .map { ((it.value as Array<*>)[1] as Map<*, *>)["label"]?.let { l -> (l as Variant<*>).value } }
            assertEquals(listOf("Open LibreAccess", "All well", null, "Quit"), labels)
            // Item id 1 is the first entry, and its onClick is the only thing that counts the
            // latch down.
            menu.Event(1, "clicked", Variant(""), UInt32(0))
            assertTrue(clicked.await(5, TimeUnit.SECONDS))

            // The entries stay the same and only the level and tooltip change. Both are read again
            // to show that the change reached the bus.
            tray.update(icon, TrayLevel.FAILED, "LibreAccess: everything is stopped", entries)
            assertEquals("LibreAccess: everything is stopped", (prop("ToolTip") as Array<*>)[2])
            assertTrue(shows(TrayLevel.FAILED))
        }
        tray.close()
    }
}
