/*
 * Replaces all stored folder rows of one account with the given rows.
 */
package com.garrilio.app.data

internal class RefreshFoldersAction(
    private val repository: Repository,
    private val accountId: Long,
    private val rows: List<FolderEntity>,
) {
    suspend operator fun invoke() {
        // Deleting first drops folders absent from rows.
        repository.db.folders().deleteAccount(accountId)
        repository.db.folders().insertAll(rows)
    }
}
