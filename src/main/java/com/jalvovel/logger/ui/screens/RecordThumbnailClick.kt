package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Record

/**
 * Click handler that passes the record to onMediaClick.
 */
class RecordThumbnailClick(
    /**
     * Callback receiving the clicked record.
     * Format: (record) -> Unit
     */
    private val onMediaClick: (Record) -> Unit,
    /**
     * The record this handler belongs to.
     */
    private val record: Record
) : () -> Unit {
    /**
     * Executes when the user clicks this item.
     */
    override fun invoke() {
        // Passes the Record captured when this handler was built, unlike the device handler, which
        // forwards only an id.
        onMediaClick(record)
    }
}
