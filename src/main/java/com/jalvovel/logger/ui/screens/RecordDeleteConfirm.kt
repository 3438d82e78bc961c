package com.jalvovel.logger.ui.screens

import android.app.AlertDialog
import android.content.Context
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * Shows a confirmation dialog before deleting a record.
 */
class RecordDeleteConfirm(
    /**
     * Context used to build the dialog and resolve strings.
     */
    private val context: Context,
    /**
     * View model that performs the deletion.
     */
    private val viewModel: MainViewModel,
    /**
     * Record to delete.
     */
    private val record: Record
) : () -> Unit {
    override fun invoke() {
        // show() returns at once; deletion runs only later, when the confirm button is pressed.
        // Cancel, back or an outside tap close the dialog without deleting. The id comes from the
        // record captured when this handler was built.
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.capture_delete_record_title))
            .setMessage(context.getString(R.string.capture_delete_record_msg))
            .setPositiveButton(context.getString(R.string.confirm)) { _, _ ->
                /**
                 * Deletes the record through the view model.
                 */
                viewModel.deleteRecord(record.id)
            }
            /**
             * Cancel closes the dialog without action.
             */
            .setNegativeButton(context.getString(R.string.cancel), null)
            .show()
    }
}
