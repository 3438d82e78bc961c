package com.jalvovel.logger.ui.screens

/** 无 content type，用于未指定 contentType 时的 items 重载。 */
object NullItemContentType : (Any?) -> Any? {
    /**
     * Always null, so every item shares the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
