/*
 * Immutable value describing one message attachment, with data-class value equality.
 */
package com.garrilio.app.mail

data class AttachmentInfo(val index: Int, val name: String, val mime: String, val size: Int)
