package com.jalvovel.logger.ui.screens

import android.app.AlertDialog
import android.content.Context
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.viewmodel.MainViewModel

// The record card handlers of the swipe-hint list (Section159RecordItem), which hands records, not
// ids, to its callbacks; the plain list's counterparts are CaptureScreenKtMainContentSection12_11_*.

/** Passes the record to onMediaClick. */
class RecordMediaClick(
    private val onMediaClick: (Record) -> Unit,
    private val record: Record
) : () -> Unit {
    override fun invoke() {
        onMediaClick(record)
    }
}

/** Forwards the record whose photo is to be scanned for a QR code. */
class RecordScanImageQr(
    private val onScanImageQR: (Record) -> Unit
) : (Record) -> Unit {
    override fun invoke(record: Record) {
        onScanImageQR(record)
    }
}

/** Finds the record with the given id among the shown records; only a record with a text note is forwarded. */
class RecordUpdateStationName(
    private val displayRecords: List<Record>,
    private val onUpdateStationName: (Record) -> Unit
) : (Long) -> Unit {
    override fun invoke(recordId: Long) {
        displayRecords.find { it.id == recordId }?.takeIf { it.textNote != null }?.let(onUpdateStationName)
    }
}

/** A long press asks before deleting the record. */
class RecordLongClick(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val record: Record
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.capture_delete_record_title))
            .setMessage(context.getString(R.string.capture_delete_record_msg))
            .setPositiveButton(context.getString(R.string.confirm)) { _, _ -> viewModel.deleteRecord(record.id) }
            .setNegativeButton(context.getString(R.string.cancel), null)
            .show()
    }
}
