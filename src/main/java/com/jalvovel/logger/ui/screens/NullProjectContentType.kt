package com.jalvovel.logger.ui.screens

// Default content type for lazy list items: none.
object NullProjectContentType : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every input.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
