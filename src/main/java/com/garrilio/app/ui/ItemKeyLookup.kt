/*
 * Turns a per-message key function into a lookup by index over the captured items list.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

internal class ItemKeyLookup(
    private val key: (MessageEntity) -> Any,
    private val items: List<MessageEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
