/*
 * Holds one outgoing message: recipients, subject, body, attachments and threading headers.
 */
package com.garrilio.app.mail

/**
 * Only to lacks a default.
 */
data class Outgoing(
    val to: String,
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val attachments: List<OutAttachment> = emptyList(),
    // Threading headers (In-Reply-To / References)
    val inReplyTo: String? = null,
    val references: String? = null,
)
