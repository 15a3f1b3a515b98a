/*
 * Marks an account as the one to remove by writing it into a shared MutableState, so composables
 * reading that state recompose.
 */
package com.garrilio.app.ui

import androidx.compose.runtime.MutableState
import com.garrilio.app.data.AccountEntity

internal class SetRemovingAccountAction(
    private val account: AccountEntity,
    private val removing: MutableState<AccountEntity?>,
) {
    operator fun invoke() {
        removing.value = account
    }
}
