/*
 * Maps a list index to the content type of the item stored there.
 */
package com.jalvovel.logger.ui.screens

internal class ListItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
