package com.garrilio.app.data

/**
 * Replaces a folder's stored headers, then prunes its stored bodies.
 */
internal class SyncFolderAction(
    private val repository: Repository,
    private val accountId: Long,
    private val folder: String,
    private val rows: List<MessageEntity>,
) {
    suspend operator fun invoke() {
        // The whole folder is deleted first, so stored headers end up matching rows exactly.
        repository.db.messages().deleteFolder(accountId, folder)
        repository.db.messages().insertAll(rows)
        repository.db.bodies().prune(accountId, folder)
    }
}
