package com.garrilio.app.ui

import java.util.concurrent.CancellationException

/** Walks the listed folders to refresh and prefetch. */
internal suspend fun MainViewModel.refreshFolderIds(ids: List<Long>, forced: Boolean, folder: String) {
    for (id in ids) {
        try {
            val last = foldersCheckedAt[id] ?: 0L
            // Folder lists refresh at most once a minute per id unless forced; prefetch still
            // always runs.
            if (forced || System.currentTimeMillis() - last > 60_000L) {
                // The time is stored only after success, so a failed refresh retries next pass.
                repo.refreshFolders(id); foldersCheckedAt[id] = System.currentTimeMillis()
            }
            repo.prefetch(id, folder)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // a failing folder does not stop the others
        }
    }
}
