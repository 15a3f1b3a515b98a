package com.garrilio.app.mail

/**
 * IMAP/SMTP server settings. Connection-shape defaults are Gmail's.
 */
data class ServerConfig(
    val imapHost: String = "imap.gmail.com",
    val imapPort: Int = 993,
    val imapSsl: Boolean = true,
    val smtpHost: String = "smtp.gmail.com",
    val smtpPort: Int = 465,
    val smtpSsl: Boolean = true,
)
