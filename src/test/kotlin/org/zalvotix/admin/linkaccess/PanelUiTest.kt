/*
 * Draws the window content with StubHome's state and no joined computers. The test waits for the
 * panel's first list, clicks Pause, and waits for the list that follows.
 */
package org.zalvotix.admin.linkaccess

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test

class PanelUiTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The panel lists in a LaunchedEffect coroutine and not during setContent, so the test polls
     * for up to 10 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun thePanelListsTheLinksAndAButtonChangesOne() {
        StubHome.lay("links" to "box on\n")
        val state = StubHome.state()
        compose.setContent { LibreAccessWindowUi("here", state, joinedComputers = { emptyList() }) }
        waitFor("box: on")
        compose.onNodeWithText("No joined computers").assertExists()
        // There is only one link, so only one node reads "Pause". onNodeWithText would fail if
        // more than one did.
        compose.onNodeWithText("Pause").performClick()
        waitFor("box: paused")
    }
}
