/*
 * Composable slot lambda that renders Badge with the given folder's unread count.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.Composable
import com.garrilio.app.data.FolderEntity

internal class FolderBadgeSlot(private val f: FolderEntity) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Badge(f.unread)
    }
}
