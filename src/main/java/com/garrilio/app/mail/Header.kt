/*
 * Holds one message's list-level details: subject, sender, recipients, a numeric timestamp and
 * boolean status markers, with no body.
 */
package com.garrilio.app.mail

data class Header(
    val uid: Long,
    val subject: String,
    val fromName: String,
    val fromAddress: String,
    val to: String,
    val cc: String,
    val dateMillis: Long,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val hasAttachment: Boolean,
)
