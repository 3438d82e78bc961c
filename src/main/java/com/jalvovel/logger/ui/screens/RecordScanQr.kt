package com.jalvovel.logger.ui.screens

/**
 * Forwards a record id to onScanImageQR.
 */
class RecordScanQr(
    /**
     * Callback that starts a QR scan for the given record.
     * Format: (recordId) -> Unit
     */
    private val onScanImageQR: (Long) -> Unit,
) : (Long) -> Unit {
    /**
     * Passes the record id to the parent callback.
     */
    override fun invoke(recordId: Long) {
        // The id is forwarded unchanged, with no check that a matching record exists.
        onScanImageQR(recordId)
    }
}
