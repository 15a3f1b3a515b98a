/*
 * Shows a button that reveals the copy fields by setting the shared flag to true.
 */
package com.garrilio.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.garrilio.app.R

@Composable
internal fun CcToggle(showCc: MutableState<Boolean>) {
    // Once the flag is true the button is gone, and this code never sets it back.
    if (!showCc.value) {
        TextButton(onClick = { showCc.value = true }) { Text(stringResource(R.string.compose_show_cco)) }
    }
}
