/*
 * Composable slot lambda that renders FolderIcon for the given folder's role.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.Composable
import com.garrilio.app.data.FolderEntity

internal class FolderIconSlot(private val f: FolderEntity) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        FolderIcon(f.role)
    }
}
