package com.garrilio.app.ui

import com.garrilio.app.mail.OutAttachment
import com.garrilio.app.mail.Outgoing

/** A mail being written, as the compose screen holds it. */
data class Draft(
    val accountId: Long,
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val attachments: List<OutAttachment> = emptyList(),
    val inReplyTo: String? = null,
    val references: String? = null,
) {
    fun toOutgoing() = Outgoing(to, cc, bcc, subject, body, attachments, inReplyTo, references)
}
