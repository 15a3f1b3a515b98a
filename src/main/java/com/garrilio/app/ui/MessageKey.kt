/*
 * Stateless function object that maps a message to its key() result.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

internal object MessageKey : (MessageEntity) -> Any {
    override fun invoke(message: MessageEntity): Any = message.key()
}
