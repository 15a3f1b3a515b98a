package com.garrilio.app.ui

// Maps a list index to the content type of the item at that index
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for i outside 0 until items.size; contentType receives the item, not the index.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
