package com.garrilio.app.ui

// Maps a list index to the key of the item at that index
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for i outside 0 until items.size; key receives the item, not the index.
     */
    override fun invoke(i: Int) = key(items[i])
}
