package com.garrilio.app.data

import com.garrilio.app.mail.FolderRole
import com.garrilio.app.mail.MailClient

/** Removing from Trash (or Spam), or with no Trash folder, really deletes; anywhere else just moves to Trash. */
suspend fun Repository.deleteFromFolder(client: MailClient, accountId: Long, folder: String, uids: List<Long>) {
    val trash = folderByRole(accountId, FolderRole.TRASH)
    val spam = folderByRole(accountId, FolderRole.SPAM)
    // Folder names must match exactly. When there is no Spam folder, spam is null and never equals
    // folder, so only the Trash test decides.
    if (trash == null || folder == trash || folder == spam) {
        client.deleteForever(folder, uids)
    } else {
        client.move(folder, uids, trash)
    }
}
