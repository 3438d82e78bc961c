package com.jalvovel.logger.ui.screens

internal object PortraitRecordNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for any argument.
     */
    override fun invoke(item: Any?): Nothing? = null
}
