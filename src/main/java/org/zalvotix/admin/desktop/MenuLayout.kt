package org.zalvotix.admin.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** (i, a{sv}, av) — one menu entry; children as variants of the same type. */
class MenuLayout(
    @Position(0) val id: Int,
    @Position(1) val props: Map<String, Variant<*>>,
    @Position(2) val children: List<Variant<*>>,
) : Struct()
