/*
 * Composable that draws a message's star icon, choosing a filled or outlined star from the shared
 * flagged state.
 */
package com.garrilio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import com.garrilio.app.R

internal class FlaggedIconContent(
    val flaggedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes the icon redraw when it flips, and each content description
        // names what a tap would do.
        if (flaggedState.value) {
            Icon(Icons.Default.Star, "Remove star", tint = StarGold)
        } else {
            Icon(painterResource(R.drawable.ic_star_border), "Add star")
        }
    }
}
