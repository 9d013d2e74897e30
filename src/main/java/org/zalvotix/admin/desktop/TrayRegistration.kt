/*
 * Interprets the watcher's registered-item list and formats the log line for the outcome.
 */
package org.zalvotix.admin.desktop

/**
 * Reading the watcher's answer: the service being listed means it is
 * registered and the status area will show the icon.
 */
object TrayRegistration {
    /**
     * Matches the exact service or a service/path entry; a null list counts as not listed.
     */
    fun listed(registered: Collection<String>?, service: String): Boolean =
        registered?.any { it == service || it.startsWith("$service/") } == true

    fun logLine(shown: Boolean, failure: String?): String =
        if (shown) "tray: the desktop's status area shows the icon (StatusNotifierItem, listed by the watcher)"
        else "tray: no StatusNotifierItem (${failure ?: "unknown"}), using the plain tray icon"
}
