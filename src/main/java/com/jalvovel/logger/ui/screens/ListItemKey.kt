/*
 * Maps a list index to the key computed for the item there.
 */
package com.jalvovel.logger.ui.screens

internal class ListItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
