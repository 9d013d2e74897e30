package org.zalvotix.admin.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** (i, a{sv}) — per-entry properties from GetGroupProperties(). */
class GroupProps(
    @Position(0) val id: Int,
    @Position(1) val props: Map<String, Variant<*>>,
) : Struct()
