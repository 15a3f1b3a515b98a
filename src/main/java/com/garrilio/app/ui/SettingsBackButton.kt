/*
 * Back arrow button that calls vm.pop() when tapped; "Back" is the icon's content description for
 * accessibility.
 */
package com.garrilio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsBackButton(vm: MainViewModel) {
    IconButton(onClick = { vm.pop() }) {
        Icon(Icons.Default.ArrowBack, "Back")
    }
}
