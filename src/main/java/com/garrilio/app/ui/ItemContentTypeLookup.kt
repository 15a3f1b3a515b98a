/*
 * Adapts a per-message contentType function into a lookup by index over items; an index outside
 * items throws.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

internal class ItemContentTypeLookup(
    private val contentType: (MessageEntity) -> Any?,
    private val items: List<MessageEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
