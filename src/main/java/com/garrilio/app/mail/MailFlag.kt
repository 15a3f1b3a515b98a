package com.garrilio.app.mail

/**
 * Two message states, seen and flagged, named as enum constants.
 */
enum class MailFlag { SEEN, FLAGGED }
