package com.jalvovel.logger.ui.screens

/** Maps a LazyColumn item index to the key of the item at that index. */
class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items; the key comes from the item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
