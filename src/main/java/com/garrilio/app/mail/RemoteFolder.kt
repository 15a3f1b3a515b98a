/*
 * Describes one server folder: names, role, and unread and total message counts.
 */
package com.garrilio.app.mail

data class RemoteFolder(
    val fullName: String,
    val displayName: String,
    val role: FolderRole,
    val unread: Int,
    val total: Int,
)
