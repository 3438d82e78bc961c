/*
 * A content-type function that returns null for any item given.
 */
package com.jalvovel.logger.ui.screens

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
