package com.garrilio.app.data

internal class RemoveAccountAction(
    private val repository: Repository,
    private val accountId: Long,
) {
    suspend operator fun invoke() {
        // Clear every table holding rows for the account, then the account itself.
        repository.db.messages().deleteAccount(accountId)
        repository.db.bodies().deleteAccount(accountId)
        repository.db.folders().deleteAccount(accountId)
        // The account row goes last, after every table keyed by its id.
        repository.db.accounts().delete(accountId)
    }
}
