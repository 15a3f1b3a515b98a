package com.garrilio.app.ui

// Default content type for list items: none
object NoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?) = null
}
