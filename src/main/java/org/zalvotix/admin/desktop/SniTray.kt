package org.zalvotix.admin.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.zalvotix.admin.ui.TrayLevel

/**
 * A minimal `org.kde.StatusNotifierItem` for ZalvoTix Admin, exported over
 * D-Bus with dbus-java: an icon with a tooltip, an activation callback
 * (`onActivate`) and a dbusmenu context menu built from [TrayEntry] values.
 */
class SniTray(private val name: String, private val onActivate: () -> Unit) :
    StatusNotifierItem, Properties, AutoCloseable {

    private var conn: DBusConnection? = null
    @Volatile private var pixmaps: List<Pixmap> = emptyList()
    @Volatile private var tooltip: String = "ZalvoTix"
    @Volatile private var entries: List<TrayEntry> = emptyList()
    @Volatile private var revision = 1L
    @Volatile var failure: String? = null; private set
    private var service: String? = null

    private val menu = MenuObject()

    override fun isRemote() = false
    override fun getObjectPath() = ITEM

    /** Returns true only if the host lists the item among its registered items. */
    fun start(icon: List<Pixmap>? = null, tip: String = "ZalvoTix", items: List<TrayEntry> = emptyList()): Boolean {
        // A null icon keeps the current pixmaps, while the tooltip and menu entries are always
        // replaced, so a caller can restart with new text without re-rendering the icon.
        if (icon != null) pixmaps = icon
        tooltip = tip
        entries = items
        val c = try {
            // A non-shared connection is built, so the disconnect in close and in the failure
            // paths ends only this item's connection.
            DBusConnectionBuilder.forSessionBus().withShared(false).build()
        } catch (e: Throwable) { debug(e); failure = "no session bus: $e"; return false }
        try {
            // Each lookup is wrapped so a thrown error becomes null, and every failure reaches the
            // single "no tray host" branch below.
            val watcher = runCatching {
                c.getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
            }.getOrNull()
            val bus = runCatching {
                c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            }.getOrNull()
            // A proxy from getRemoteObject does not by itself show that a watcher is running.
            // NameHasOwner asks the bus daemon whether the watcher name currently has an owner.
            if (watcher == null || bus == null || !bus.NameHasOwner(WATCHER)) {
                failure = "no tray host on the session bus"; c.disconnect(); return false
            }
            // The name is built from the process id. For example, pid 4321 gives
            // org.kde.StatusNotifierItem-4321-1.
            val svc = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            c.requestBusName(svc)
            // Both objects are exported, and conn and service are set, before
            // RegisterStatusNotifierItem. The host can call back at once, and isListed needs
            // service to be non-null.
            c.exportObject(ITEM, this)
            c.exportObject(MENU, menu)
            conn = c
            service = svc
            watcher.RegisterStatusNotifierItem(svc)
            // Re-register when the watcher's name reappears on the bus (the host
            // restarted and forgot this item).
            c.addSigHandler(DBus.NameOwnerChanged::class.java) { sig ->
                if (sig.name == WATCHER && sig.newOwner.isNotEmpty()) {
                    // Re-registration sleeps and makes blocking calls, so it runs on its own
                    // daemon thread instead of inside the signal handler, and that thread does not
                    // keep the JVM alive.
                    Thread { reregister() }.apply { isDaemon = true }.start()
                }
            }
            // Accept ONLY real presence in the host's registered-items list.
            var listed = false
            // Polls at most 20 times, 250 ms apart, which is about 5 s in total. Once the item is
            // listed, the remaining iterations do nothing.
            repeat(20) { if (!listed) { listed = isListed(c); if (!listed) Thread.sleep(250) } }
            if (!listed) {
                failure = "the status area host accepted the item but does not list it"
                // close clears conn, so later update, tip and again calls return without sending
                // anything.
                close(); return false
            }
            return true
        } catch (e: Throwable) { debug(e); failure = "could not register: $e"; runCatching { c.disconnect() }; return false }
    }

    /** True when the watcher's `RegisteredStatusNotifierItems` property lists this
     *  item, read over [c] and matched with the shared [TrayRegistration] rule.
     *  Any failure counts as not listed. */
    fun isListed(c: DBusConnection? = conn): Boolean = runCatching {
        // Before start, or after a failed start, c or service is null and the !! throws;
        // runCatching turns that into false.
        val p = c!!.getRemoteObject(WATCHER, "/StatusNotifierWatcher", Properties::class.java)
        // The property value may arrive as a Collection or as an array. Any other shape is passed
        // on as null.
        val registered: List<String>? = when (val r = p.Get<Any>(WATCHER, "RegisteredStatusNotifierItems")) {
            is Collection<*> -> r.map { it.toString() }
            is Array<*> -> r.map { it.toString() }
            else -> null
        }
        TrayRegistration.listed(registered, service!!)
    }.getOrDefault(false)

    /**
     * Makes up to 10 attempts, 500 ms apart. Each attempt first checks the listing, and the return
     * leaves reregister entirely because runCatching and repeat are inline. Otherwise it registers
     * again, and an error in one attempt just moves on to the next.
     */
    private fun reregister() {
        val c = conn ?: return
        repeat(10) { runCatching {
            Thread.sleep(500); if (isListed(c)) return
            c.getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
                .RegisterStatusNotifierItem(service!!)
        } }
    }

    private fun debug(e: Throwable) {
        // Without the environment variable, errors are reported only through failure.
        if (System.getenv("LIBREADMIN_DEBUG") != null) {
            System.err.println("Tray: StatusNotifierItem not started: $e"); e.printStackTrace()
        }
    }

    /**
     * Before start or after close this does nothing. Otherwise it bumps revision and emits NewIcon
     * only when a new icon was given, then NewToolTip, then LayoutUpdated for the root id 0 with
     * the new revision.
     */
    fun update(icon: List<Pixmap>?, tip: String, menu: List<TrayEntry>) {
        val c = conn ?: return
        if (icon != null) pixmaps = icon
        tooltip = tip
        entries = menu
        revision++
        runCatching {
            if (icon != null) c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
            c.sendMessage(DbusMenu.LayoutUpdated(MENU, UInt32(revision), 0))
        }
    }

    /** Renders [icon] as [update] wants it, dotted for [level]; a null icon keeps the current pixmaps. */
    fun update(icon: BufferedImage?, level: TrayLevel, tip: String, menu: List<TrayEntry>) =
        update(icon?.let { pixmapsOf(TrayArt.prepare(it), level) }, tip, menu)

    /** Update ONLY the hover text. Unlike [update], this sends no `LayoutUpdated`
     *  on the dbusmenu, so an open context menu is not re-laid-out. */
    fun tip(text: String) {
        val c = conn ?: return
        // An unchanged text sends no signal.
        if (tooltip == text) return
        tooltip = text
        runCatching { c.sendMessage(StatusNotifierItem.NewToolTip(ITEM)) }
    }

    /** Re-emit ONLY the icon + tooltip signals. Never re-runs
     *  RegisterStatusNotifierItem. */
    fun again() {
        val c = conn ?: return
        runCatching {
            c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
        }
    }

    /**
     * Once conn is null, later calls find nothing to disconnect.
     */
    override fun close() { runCatching { conn?.disconnect() }; conn = null }

    /**
     * Primary and secondary activation both run onActivate. ContextMenu and Scroll are no-ops
     * because the menu is served through the Menu property.
     */
    override fun Activate(x: Int, y: Int) { onActivate() }
    override fun SecondaryActivate(x: Int, y: Int) { onActivate() }
    override fun ContextMenu(x: Int, y: Int) {}
    override fun Scroll(delta: Int, orientation: String) {}

    /**
     * The map is rebuilt on every Get and GetAll, so hosts always read the current pixmaps and
     * tooltip. Empty lists carry explicit signatures because their element type cannot be inferred
     * from their contents. The tooltip text goes in the third field of the "(sa(iiay)ss)" struct.
     */
    private fun props(): Map<String, Variant<*>> = mapOf(
        "Category" to Variant("ApplicationStatus"),
        "Id" to Variant("zalvotix-admin"),
        "Title" to Variant(name),
        "Status" to Variant("Active"),
        "WindowId" to Variant(UInt32(0L)),
        "IconName" to Variant(""),
        "IconPixmap" to Variant(pixmaps, "a(iiay)"),
        "OverlayIconName" to Variant(""),
        "OverlayIconPixmap" to Variant(listOf<Pixmap>(), "a(iiay)"),
        "AttentionIconName" to Variant(""),
        "AttentionIconPixmap" to Variant(listOf<Pixmap>(), "a(iiay)"),
        "AttentionMovieName" to Variant(""),
        "ToolTip" to Variant(TipStruct("", emptyList(), tooltip, ""), "(sa(iiay)ss)"),
        "ItemIsMenu" to Variant(false),
        "Menu" to Variant(DBusPath(MENU), "o"),
    )
    /**
     * iface is ignored. An unknown property name raises DBusExecutionException back to the caller.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(iface: String, name: String): A =
        (props()[name] ?: throw DBusExecutionException("No such property $name")) as A
    /**
     * Writes are ignored, so every property behaves as read-only.
     */
    override fun <A : Any?> Set(iface: String, name: String, value: A) {}
    override fun GetAll(iface: String): Map<String, Variant<*>> = props()

    // ---- the dbusmenu ----------------------------------------------------
    inner class MenuObject : DbusMenu, Properties {
        override fun isRemote() = false
        override fun getObjectPath() = MENU

        // Menu ids are 1-based positions in entries: with 3 entries, ids 1..3 map to
        // entries[0..2]. Id 0, the root, and any out-of-range id give an empty map.
        private fun itemProps(id: Int): Map<String, Variant<*>> {
            val e = entries.getOrNull(id - 1) ?: return emptyMap()
            return when (e) {
                is TrayEntry.Separator -> mapOf("type" to Variant("separator"))
                is TrayEntry.Item -> mapOf(
                    "label" to Variant(e.text),
                    "enabled" to Variant(e.enabled),
                    "visible" to Variant(true),
                )
            }
        }

        // propertyNames is ignored. Children are listed only for the root and only when
        // recursionDepth is not 0; each child is returned with no children of its own. A request
        // for any other id returns just that item's properties.
        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout> {
            val props = if (parentId == 0) mapOf("children-display" to Variant("submenu")) else itemProps(parentId)
            val children: List<Variant<*>> =
                if (parentId == 0 && recursionDepth != 0)
                    entries.indices.map { i ->
                        Variant(MenuLayout(i + 1, itemProps(i + 1), emptyList()), "(ia{sv}av)")
                    }
                else emptyList()
            return LayoutReply(UInt32(revision), MenuLayout(parentId, props, children))
        }

        // Every property of each id is returned regardless of propertyNames, and unknown ids get
        // an empty map.
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps> =
            ids.map { GroupProps(it, itemProps(it)) }

        // A missing item or property yields an empty string instead of an error.
        override fun GetProperty(id: Int, name: String): Variant<*> = itemProps(id)[name] ?: Variant("")

        // Only a "clicked" event on an enabled Item acts. Separators, disabled items and other
        // event ids are ignored. onClick runs on a daemon thread so the D-Bus dispatch is not held
        // up, and any exception it throws is swallowed.
        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId == "clicked") (entries.getOrNull(id - 1) as? TrayEntry.Item)
                ?.takeIf { it.enabled }
                ?.let { Thread { runCatching { it.onClick() } }.apply { isDaemon = true }.start() }
        }
        // Returning false tells the host that no layout update is needed before showing.
        override fun AboutToShow(id: Int) = false

        private val menuProps = mapOf(
            "Version" to Variant(UInt32(3L)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        )
        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(iface: String, name: String): A =
            (menuProps[name] ?: throw DBusExecutionException("No such property $name")) as A
        override fun <A : Any?> Set(iface: String, name: String, value: A) {}
        override fun GetAll(iface: String): Map<String, Variant<*>> = menuProps
    }

    companion object {
        const val WATCHER = "org.kde.StatusNotifierWatcher"
        const val ITEM = "/StatusNotifierItem"
        const val MENU = "/MenuBar"

        /**
         * Starts a "LibreAccess" item and prints how its registration went; the tray only when the
         * watcher lists it, else null so the caller falls back to the plain tray.
         */
        fun attach(icon: BufferedImage, level: TrayLevel, tip: String, entries: List<TrayEntry>, onActivate: () -> Unit): SniTray? {
            val tray = SniTray("LibreAccess", onActivate)
            val shown = tray.start(pixmapsOf(TrayArt.prepare(icon), level), tip, entries)
            println(TrayRegistration.logLine(shown, tray.failure))
            return tray.takeIf { shown }
        }

        /**
         * pixmapsOf produces one pixmap per entry here, six in all.
         */
        val SIZES = listOf(16, 22, 24, 32, 48, 64)
        /**
         * The level dot is drawn after scaling, so it is rendered at each target size rather than
         * shrunk from the large image.
         */
        fun pixmapsOf(big: BufferedImage, level: TrayLevel? = null): List<Pixmap> =
            SIZES.map { s -> toPixmap(if (level == null) scaled(big, s) else dotted(scaled(big, s), level), s) }

        fun dotted(icon: BufferedImage, level: TrayLevel): BufferedImage {
            val s = icon.width
            val out = BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB)
            val g = out.createGraphics()
            g.drawImage(icon, 0, 0, null)
            // For s = 32: d = round(9.6) = 10, x = 22 and ring = max(1, 1.33) = 1.33. For s = 16:
            // d = 5, x = 11 and ring = 1.
            val d = Math.round(s * 0.30).toDouble(); val x = s - d; val ring = maxOf(1.0, s / 24.0)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            // The Clear composite erases a circle slightly larger than the dot, leaving a
            // transparent gap between the icon and the dot.
            g.composite = AlphaComposite.Clear
            g.fill(Ellipse2D.Double(x - ring, x - ring, d + ring * 2, d + ring * 2))
            g.composite = AlphaComposite.SrcOver
            // The when must be exhaustive as an expression, so each TrayLevel has its own fill
            // colour.
            g.color = when (level) {
                TrayLevel.GOOD -> Color(0x1D, 0xB9, 0x54)
                TrayLevel.NEEDS -> Color(0xF5, 0xA6, 0x23)
                TrayLevel.FAILED -> Color(0xE5, 0x38, 0x4A)
            }
            g.fill(Ellipse2D.Double(x, x, d, d))
            g.dispose(); return out
        }

        /** Public resize with the same stepped scaling as the tray pixmaps. */
        fun sized(img: BufferedImage, size: Int): BufferedImage = scaled(img, size)
        private fun scaled(img: BufferedImage, dim: Int): BufferedImage {
            // Halve repeatedly while the image is at least four times the target,
            // then one final bicubic draw to the exact size.
            var cur = img
            // Only the width is checked, and the output is dim by dim. For example, 256 to 16
            // steps 256→128→64→32, then 32 < 64 ends the loop and a final draw gives 16.
            while (cur.width >= dim * 4) cur = step(cur, cur.width / 2)
            return step(cur, dim)
        }
        private fun step(img: BufferedImage, dim: Int): BufferedImage {
            val s = BufferedImage(dim, dim, BufferedImage.TYPE_INT_ARGB)
            val g = s.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // drawImage stretches the whole source into the dim by dim target.
            g.drawImage(img, 0, 0, dim, dim, null); g.dispose(); return s
        }
        fun toPixmap(img: BufferedImage, size: Int): Pixmap {
            val s = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = s.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // The image is drawn again at exactly size by size, so the pixel loop below always
            // reads a square of that size.
            g.drawImage(img, 0, 0, size, size, null); g.dispose()
            // ARGB bytes in network order, as the SNI pixmap format expects
            val bytes = ByteArray(size * size * 4)
            for (y in 0 until size) for (x in 0 until size) {
                // getRGB returns a packed ARGB int, and the shifts write alpha, red, green and
                // blue, high byte first. For example, 0x80FF0000 becomes 0x80, 0xFF, 0x00, 0x00 at
                // offset o.
                val p = s.getRGB(x, y); val o = (y * size + x) * 4
                bytes[o] = (p ushr 24).toByte(); bytes[o + 1] = (p ushr 16).toByte()
                bytes[o + 2] = (p ushr 8).toByte(); bytes[o + 3] = p.toByte()
            }
            return Pixmap(size, size, bytes)
        }
    }
}
