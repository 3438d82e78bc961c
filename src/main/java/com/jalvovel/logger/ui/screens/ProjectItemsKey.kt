package com.jalvovel.logger.ui.screens

// Resolves the lazy list key for the item at the given index.
class ProjectItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * index must be in 0 until items.size. Otherwise List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
