package org.zalvotix.admin.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** (iiay) — one icon: width, height, pixel bytes. */
class Pixmap(@Position(0) val width: Int, @Position(1) val height: Int, @Position(2) val data: ByteArray) : Struct()
