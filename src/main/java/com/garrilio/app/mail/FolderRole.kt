package com.garrilio.app.mail

/** Role of a mailbox folder, with its display label. */
enum class FolderRole(val label: String) {
    INBOX("Inbox"),
    STARRED("Starred"),
    IMPORTANT("Important"),
    SENT("Sent"),
    DRAFTS("Drafts"),
    ALL("All Mail"),
    SPAM("Spam"),
    TRASH("Trash"),
    /**
     * USER has an empty label, unlike every fixed role above.
     */
    USER(""),
}
