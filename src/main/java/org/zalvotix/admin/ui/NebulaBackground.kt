/*
 * The window's backdrop: a soft gradient filling the whole window behind its content.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Fills the window with a pale gradient; both ends stay light, so default dark text reads on it. */
@Composable
fun NebulaBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFE6ECFA), Color(0xFFF4EAF6))))) {
        content()
    }
}
