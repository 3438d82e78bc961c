package com.jalvovel.logger.ui.screens

// Resolves the lazy list content type for the item at the given index.
class ProjectItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * index must be in 0 until items.size. Otherwise List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
