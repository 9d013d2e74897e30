/*
 * Declares the StatusNotifierItem D-Bus interface: the host calls its four methods for clicks,
 * menu requests and scrolling, and the two signals tell the host to reload the icon or tooltip.
 */
package org.zalvotix.admin.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/** org.kde.StatusNotifierItem — the tray item's D-Bus methods and signals. */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    /** The icon changed. */
    class NewIcon(path: String) : DBusSignal(path)
    /** The tooltip changed. */
    class NewToolTip(path: String) : DBusSignal(path)
}
