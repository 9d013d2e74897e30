/*
 * Declares the watcher's single D-Bus method, through which a tray item registers its service
 * name.
 */
package org.zalvotix.admin.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/** org.kde.StatusNotifierWatcher — where tray items register themselves. */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)
}
