package com.jalvovel.logger.ui.screens

/**
 * Maps every item to null, so all items share one value.
 */
object StationCheckNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
