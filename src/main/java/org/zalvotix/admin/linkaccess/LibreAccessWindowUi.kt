/*
 * The window's content: a heading, this computer's panel, and the joined computers, each of which
 * opens the same panel for itself. A panel lists its links again every 5 seconds while it is shown.
 */
package org.zalvotix.admin.linkaccess

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** [joinedComputers] is read on each composition, so the list follows the caller's latest read. */
@Composable
fun LibreAccessWindowUi(here: String, local: LinkedComputersState, joinedComputers: () -> List<JoinedComputer>) {
    // Holds the name of the one joined computer whose panel is open, or null. Opening another
    // computer replaces it, so at most one joined panel shows at a time. The match is by name, so
    // two joined computers with the same name open and close together.
    var opened by remember { mutableStateOf<String?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("LibreAccess on $here", style = MaterialTheme.typography.h5)
        Spacer(Modifier.height(12.dp))
        LinksPanel(local)
        Spacer(Modifier.height(20.dp))
        Text("Joined computers", style = MaterialTheme.typography.h6)
        // The list is read once per composition and used for both the empty notice and the rows,
        // so the two always agree.
        val joined = joinedComputers()
        if (joined.isEmpty()) Text("No joined computers")
        for (computer in joined) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(computer.name, Modifier.width(200.dp))
                // Toggles the panel. When this computer is already open, takeIf yields null and
                // closes it; otherwise its name replaces whichever computer was open.
                OutlinedButton(onClick = { opened = computer.name.takeIf { it != opened } }) {
                    Text(if (opened == computer.name) "Close" else "Open")
                }
            }
            // The nested panel is composed only while it is open, so its listing loop starts on
            // opening and is cancelled on closing.
            if (opened == computer.name) Column(Modifier.padding(start = 16.dp)) { LinksPanel(computer.state) }
        }
    }
}

@Composable
private fun LinksPanel(state: LinkedComputersState) {
    // This scope is tied to the panel's place in the composition, so any action launched from its
    // buttons is cancelled if the panel leaves.
    val scope = rememberCoroutineScope()
    // The loop is keyed on the state, so a panel handed another computer's state restarts it. The
    // first list runs at once, then once every 5 seconds, until the panel leaves the composition.
    LaunchedEffect(state) {
        while (true) {
            state.refresh()
            delay(5_000)
        }
    }
    Text(state.backend.title, style = MaterialTheme.typography.h6)
    for (link in state.links) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${link.name}: ${link.state}", Modifier.width(160.dp))
            // Paused and stopped links offer Resume; every other state, on and waiting included,
            // offers Pause.
            if (link.state == "paused" || link.state == "stopped") {
                Button(onClick = { scope.launch { state.resume(link.name) } }) { Text("Resume") }
            } else {
                Button(onClick = { scope.launch { state.pause(link.name) } }) { Text("Pause") }
            }
            Spacer(Modifier.width(6.dp))
            OutlinedButton(onClick = { scope.launch { state.remove(link.name) } }) { Text("Remove") }
            if (link.state == "waiting") {
                Spacer(Modifier.width(6.dp))
                Button(onClick = { scope.launch { state.grant(link.name) } }) { Text("Yes") }
            }
        }
    }
    Row {
        Button(onClick = { scope.launch { state.kill() } }) { Text("Stop everything") }
        Spacer(Modifier.width(6.dp))
        OutlinedButton(onClick = { scope.launch { state.log() } }) { Text("Show log") }
    }
    // These lines stay empty until Show log succeeds; a failed log run leaves the earlier lines in
    // place.
    for (line in state.logLines) Text(line, style = MaterialTheme.typography.caption)
    // A failed list or action sets this message, and the next action that succeeds clears it.
    state.message?.let { Text(it, color = MaterialTheme.colors.error) }
}
