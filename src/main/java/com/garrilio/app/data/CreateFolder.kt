package com.garrilio.app.data

/** Creates a mail folder on the mailbox itself, then lists it. */
suspend fun Repository.createFolder(name: String, accountId: Long): Unit = io {
    val clean = name.trim()
    check(clean.isNotEmpty()) { "Type a name for the folder" }
    client(accountId).createFolder(clean)
    // Re-reads the folder list so the new folder appears locally.
    refreshFolders(accountId)
}
