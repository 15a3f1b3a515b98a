package com.garrilio.app.data

import com.garrilio.app.mail.FolderRole

/** Server leg of [Repository.moveToRole]: one group per source folder. */
internal class MoveToRoleAction(
    private val list: List<MessageEntity>,
    private val repository: Repository,
    private val role: FolderRole,
    private val missing: String,
) {
    suspend operator fun invoke() {
        // Resolve every destination before touching the server, so a missing role anywhere
        // moves nobody.
        val groups = list.groupBy { it.accountId to it.folder }.map { (source, hits) ->
            val uids = hits.map { it.uid }
            // Throws the missing message when this account lacks the role, before anything local
            // or remote changes.
            val target = repository.folderByRole(source.first, role) ?: error(missing)
            Triple(source, uids, target)
        }
        // Drop the local rows before the server moves.
        repository.forget(list)
        // One server move per account and folder pair. Five rows from two folders make two calls.
        groups.forEach { (source, uids, target) ->
            repository.client(source.first).move(source.second, uids, target)
        }
    }
}
