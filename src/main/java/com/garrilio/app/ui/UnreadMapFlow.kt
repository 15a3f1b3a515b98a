package com.garrilio.app.ui

import com.garrilio.app.data.InboxUnread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each list of inbox unread counts to an account id -> unread count map.
internal class UnreadMapFlow(private val source: Flow<List<InboxUnread>>) : Flow<Map<Long, Int>> {
    override suspend fun collect(c: FlowCollector<Map<Long, Int>>) = source.collect(UnreadMapCollector(c))
}
