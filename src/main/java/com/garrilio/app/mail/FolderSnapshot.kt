package com.garrilio.app.mail

/** Header-only snapshot of a folder. */
data class FolderSnapshot(val uidValidity: Long, val total: Int, val headers: List<Header>)
