/*
 * Content-type lambda for indexed lists that yields null for every valid index.
 */
package com.jalvovel.logger.ui.screens

internal class IndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside the list throws here before null is returned.
        items[i]
        return null
    }
}
