package com.garrilio.app.ui

import com.garrilio.app.data.AccountEntity
import kotlinx.coroutines.flow.FlowCollector

/** Collects the account list, follows changes, and triggers a refresh. */
internal class AccountListCollector(private val model: MainViewModel) : FlowCollector<List<AccountEntity>?> {
    override suspend fun emit(all: List<AccountEntity>?) {
        // Null emissions are ignored.
        if (all == null) return
        val cur: Long = model.accountId.value
        // ALL selects all accounts, which only stays meaningful with more than one account
        val stillKept = if (cur == MainViewModel.ALL) all.size > 1
        else all.any { it.id == cur }
        if (!stillKept) {
            // An empty list selects -1 and skips the refresh; otherwise the first account is
            // selected and refreshed.
            val first: Long = all.firstOrNull()?.id ?: -1L
            model.setAccount(first)
            if (first >= 0) model.refresh()
        }
    }
}
