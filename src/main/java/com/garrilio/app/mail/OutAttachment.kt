package com.garrilio.app.mail

import java.io.File

/** A file attached to an outgoing message. */
data class OutAttachment(val name: String, val mime: String, val file: File)
