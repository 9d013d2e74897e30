/*
 * Declares the com.canonical.dbusmenu D-Bus interface for a tray menu, built on the LayoutReply,
 * MenuLayout and GroupProps structures: the layout is read by revision, properties are read per
 * entry id, and clicks arrive as Event calls on an entry id.
 */
package org.zalvotix.admin.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("com.canonical.dbusmenu")
interface DbusMenu : DBusInterface {
    /** Returns the menu layout: (revision, (id, props, children-as-variants)). */
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout>

    /** Properties of several items at once. */
    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps>

    /** Property of a single item. */
    fun GetProperty(id: Int, name: String): Variant<*>

    /** A click (or other event) on entry [id]. */
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    fun AboutToShow(id: Int): Boolean

    /**
     * Signal carrying the new layout revision and the parent id whose subtree changed.
     */
    class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) : DBusSignal(path, revision, parent)
}
