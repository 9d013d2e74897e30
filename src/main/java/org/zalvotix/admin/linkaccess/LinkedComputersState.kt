/*
 * What one panel shows of one computer, as Compose state: its links from the last list, the last
 * message and the last log lines. Every action lists again afterwards, so the panel shows its
 * effect; trayLevel() sums the state up for the tray.
 */
package org.zalvotix.admin.linkaccess

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.zalvotix.admin.ui.TrayLevel

/** One access link; [state] is on, paused, waiting (for a Yes) or stopped. */
data class Link(val name: String, val state: String)

class LinkedComputersState(val backend: CommandLinkBackend) {
    var links by mutableStateOf<List<Link>>(emptyList()); private set
    /** The last list did not come back. */
    var listFailed by mutableStateOf(false); private set
    /** The last failed run's own words, for the user; null after a run that went well. */
    var message by mutableStateOf<String?>(null); private set
    var logLines by mutableStateOf<List<String>>(emptyList()); private set

    suspend fun refresh() {
        val r = backend.list()
        listFailed = !r.ok
        if (!r.ok) { links = emptyList(); message = say(r); return }
        links = Json.parseToJsonElement(r.out).jsonArray.map {
            val o = it.jsonObject
            Link(o.getValue("name").jsonPrimitive.content, o.getValue("state").jsonPrimitive.content)
        }
    }

    suspend fun pause(name: String) = act(backend.pause(name))
    suspend fun resume(name: String) = act(backend.resume(name))
    suspend fun remove(name: String) = act(backend.remove(name))
    suspend fun grant(name: String) = act(backend.grant(name))
    suspend fun kill() = act(backend.kill())

    /** The last 20 lines of the log. */
    suspend fun log() {
        val r = backend.log(20)
        if (r.ok) logLines = r.out.lines().filter { it.isNotBlank() }
        act(r)
    }

    private suspend fun act(r: LinkRun) {
        message = if (r.ok) null else say(r)
        refresh()
    }

    // A run that failed without a word (ssh that could not start, a timeout) still says something.
    private fun say(r: LinkRun) = r.err.trim().ifEmpty { "libreaccess failed (exit ${r.exit})" }
}

/** FAILED when the last list failed or every link is stopped, NEEDS while a link waits for a Yes, else GOOD. */
fun LinkedComputersState.trayLevel(): TrayLevel = when {
    listFailed || (links.isNotEmpty() && links.all { it.state == "stopped" }) -> TrayLevel.FAILED
    links.any { it.state == "waiting" } -> TrayLevel.NEEDS
    else -> TrayLevel.GOOD
}
