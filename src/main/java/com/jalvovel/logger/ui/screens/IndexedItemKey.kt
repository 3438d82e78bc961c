/*
 * Turns a list index into a key by passing the index and its item to the supplied key function.
 */
package com.jalvovel.logger.ui.screens

internal class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
