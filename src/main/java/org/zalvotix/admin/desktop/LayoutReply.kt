package org.zalvotix.admin.desktop

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/** (u, (i, a{sv}, av)) — the GetLayout() reply. */
class LayoutReply<A, B>(
    @Position(0) val revision: A,
    @Position(1) val layout: B,
) : Tuple()
