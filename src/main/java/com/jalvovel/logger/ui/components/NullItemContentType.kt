/*
 * Content-type function that gives every item the null type.
 */
package com.jalvovel.logger.ui.components

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
