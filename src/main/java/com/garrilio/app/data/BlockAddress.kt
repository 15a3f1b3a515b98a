package com.garrilio.app.data

import com.garrilio.app.mail.FolderRole

/**
 * Blocks a sender: records the address and moves anything from them that is already in the
 * inbox into Spam (or Trash, if the mailbox has no spam folder) on every account.
 */
suspend fun Repository.block(address: String): Unit = io {
    // Lowercased so that the stored address and the inbox lookup use one form.
    val clean = address.trim().lowercase()
    check(clean.contains("@")) { "That is not an email address" }
    db.blocked().insert(BlockedEntity(clean, System.currentTimeMillis()))

    for (account in db.accounts().all()) {
        val uids = db.messages().uidsFrom(account.id, "INBOX", clean)
        if (uids.isEmpty()) continue
        // If an account has neither a spam nor a trash folder, its messages stay in the inbox.
        val destination = folderByRole(account.id, FolderRole.SPAM)
            ?: folderByRole(account.id, FolderRole.TRASH) ?: continue
        // Drop the local copies, then move the messages on the server.
        db.messages().deleteUids(account.id, "INBOX", uids)
        db.bodies().deleteUids(account.id, "INBOX", uids)
        client(account.id).move("INBOX", uids, destination)
    }
}
