/*
 * Sets or clears the FLAGGED mark on a batch of messages in one folder, locally before the server.
 */
package com.garrilio.app.data

import com.garrilio.app.mail.MailClient
import com.garrilio.app.mail.MailFlag

internal class SetStarAction(private val repository: Repository, private val on: Boolean) :
    suspend (MailClient, Long, String, List<Long>) -> Unit {
    override suspend fun invoke(client: MailClient, accountId: Long, folder: String, uids: List<Long>) {
        repository.db.messages().setFlagged(accountId, folder, uids, on)
        // If this call throws, the local change stays.
        client.setFlag(folder, uids, MailFlag.FLAGGED, on)
    }
}
