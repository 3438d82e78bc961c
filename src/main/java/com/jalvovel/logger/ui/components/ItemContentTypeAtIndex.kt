package com.jalvovel.logger.ui.components

/**
 * Content type per list entry, derived from the item at the given index.
 */
class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items. The type is derived from the item at that position.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
