/*
 * Sets or clears the seen flag on a batch of messages in one folder, as an action taking client,
 * account, folder and uids.
 */
package com.garrilio.app.data

import com.garrilio.app.mail.MailClient
import com.garrilio.app.mail.MailFlag

internal class SetSeenAction(private val repository: Repository, private val seen: Boolean) :
    suspend (MailClient, Long, String, List<Long>) -> Unit {
    override suspend fun invoke(client: MailClient, accountId: Long, folder: String, uids: List<Long>) {
        // Local first, then the server.
        repository.db.messages().setSeen(accountId, folder, uids, seen)
        // If this call throws, the local rows keep the new value.
        client.setFlag(folder, uids, MailFlag.SEEN, seen)
    }
}
