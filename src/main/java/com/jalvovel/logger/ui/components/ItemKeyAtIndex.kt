package com.jalvovel.logger.ui.components

/**
 * Key per list entry, taken from the item at the given index.
 */
class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must be within items. The item, not the index, decides the key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
