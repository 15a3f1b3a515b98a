package com.garrilio.app.data

import com.garrilio.app.mail.MailClient

/** Server leg of [Repository.moveTo] to an explicit destination folder. */
internal class MoveToAction(private val target: String) :
    suspend (MailClient, Long, String, List<Long>) -> Unit {
    /**
     * accountId is not passed on. The target folder is fixed when the action is built.
     */
    override suspend fun invoke(
        client: MailClient,
        accountId: Long,
        folder: String,
        uids: List<Long>,
    ) = client.move(folder, uids, target)
}
