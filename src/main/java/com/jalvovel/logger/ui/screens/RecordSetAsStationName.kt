package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Record

/**
 * Uses the text note of the record with the given id as the new station name.
 */
class RecordSetAsStationName(
    /**
     * Records shown in the list.
     */
    private val displayRecords: List<Record>,
    /**
     * Receives the new station name.
     * Format: (stationName) -> Unit
     */
    private val onUpdateStationName: (String) -> Unit,
) : (Long) -> Unit {
    override fun invoke(recordId: Long) {
        // find takes the first record with this id; an unknown id gives null, so nothing is
        // updated.
        val rec = displayRecords.find { it.id == recordId }
        /**
         * Only records that carry a text note update the station name.
         */
        rec?.textNote?.let {
            // An empty note is still forwarded.
            onUpdateStationName(it)
        }
    }
}
