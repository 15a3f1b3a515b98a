package com.garrilio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A mailbox the user added; the app password is kept encrypted by [Crypto]. */
@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val email: String,
    val displayName: String,
    val encPassword: String,
    val lastInboxUid: Long = 0,
)

/** One server folder; position keeps the server's list order. */
@Entity(tableName = "folders", primaryKeys = ["accountId", "fullName"])
data class FolderEntity(
    val accountId: Long,
    val fullName: String,
    val displayName: String,
    val role: String,
    val unread: Int,
    val total: Int,
    val position: Int,
)

/** A cached message header. */
@Entity(tableName = "messages", primaryKeys = ["accountId", "folder", "uid"])
data class MessageEntity(
    val accountId: Long,
    val folder: String,
    val uid: Long,
    val subject: String,
    val fromName: String,
    val fromAddress: String,
    val toList: String,
    val ccList: String,
    val date: Long,
    val seen: Boolean,
    val flagged: Boolean,
    val answered: Boolean,
    val hasAttachment: Boolean,
)

/** A cached message body; attachments are stored as JSON. */
@Entity(tableName = "bodies", primaryKeys = ["accountId", "folder", "uid"])
data class BodyEntity(
    val accountId: Long,
    val folder: String,
    val uid: Long,
    val text: String?,
    val html: String?,
    val attachments: String,
    val replyTo: String,
    val toList: String,
    val ccList: String,
    val messageId: String?,
    val refs: String?,
)

/** A blocked sender, stored lowercased. */
@Entity(tableName = "blocked")
data class BlockedEntity(
    @PrimaryKey val address: String,
    val addedAt: Long = System.currentTimeMillis(),
)

/** Server-reported unread count of an account's inbox. */
data class InboxUnread(val accountId: Long, val unread: Int)
