/*
 * Extended floating action button that calls vm.compose() when tapped, drawn in the theme's
 * primary and onPrimary colours.
 */
package com.garrilio.app.ui

import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.garrilio.app.R

internal class MailboxFab(
    private val vm: MainViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text slot is empty, so only the icon shows. The "Compose" content description still
        // gives screen readers a label.
        ExtendedFloatingActionButton(
            onClick = { vm.compose() },
            text = {},
            icon = {
                Icon(
                    painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = "Compose"
                )
            },
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        )
    }
}
