/*
 * Menu entries for the tray: clickable text items or separators.
 */
package org.zalvotix.admin.desktop

sealed class TrayEntry {
    class Item(val text: String, val enabled: Boolean = true, val onClick: () -> Unit = {}) : TrayEntry()
    /** A separator line in the tray menu. */
    object Separator : TrayEntry()
}
