/*
 * Holds a message's content: nullable text and HTML parts, attachment metadata, addresses and
 * optional identifiers.
 */
package com.garrilio.app.mail

data class Body(
    val text: String?,
    val html: String?,
    val attachments: List<AttachmentInfo>,
    val replyTo: String, val to: String, val cc: String,
    val messageId: String?, val references: String?,
)
