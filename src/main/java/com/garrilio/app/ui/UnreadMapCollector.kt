package com.garrilio.app.ui

import com.garrilio.app.data.InboxUnread
import kotlinx.coroutines.flow.FlowCollector

internal class UnreadMapCollector(private val c: FlowCollector<Map<Long, Int>>) : FlowCollector<List<InboxUnread>> {
    override suspend fun emit(value: List<InboxUnread>) {
        c.emit(value.associate { it.accountId to it.unread })
    }
}
