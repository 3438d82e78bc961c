package com.jalvovel.logger.ui.screens

/** Maps a LazyColumn item index to the content type of the item at that index. */
class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the type comes from the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
