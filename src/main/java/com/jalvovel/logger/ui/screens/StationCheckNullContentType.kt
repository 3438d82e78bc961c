/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.jalvovel.logger.ui.screens

object StationCheckNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
