package org.zalvotix.admin.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** (sa(iiay)ss) — a tooltip: icon, pixmaps, title, text. */
class TipStruct(
    @Position(0) val icon: String,
    @Position(1) val pixmaps: List<Pixmap>,
    @Position(2) val title: String,
    @Position(3) val text: String,
) : Struct()
