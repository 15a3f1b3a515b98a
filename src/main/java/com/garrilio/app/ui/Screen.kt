/*
 * Sealed set of UI destinations. Only Message and Compose carry data: a message header and a
 * draft.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

sealed interface Screen {
    data object AddAccount : Screen
    data object Mailbox : Screen
    data class Message(val header: MessageEntity) : Screen
    data class Compose(val draft: Draft) : Screen
    data object Settings : Screen
    data object Search : Screen
}
