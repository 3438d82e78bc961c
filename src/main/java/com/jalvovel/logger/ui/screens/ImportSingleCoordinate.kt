/*
 * Builds one coordinate record from the chosen CSV row and the mapped latitude and longitude
 * columns, applies it through the view model and shows the result in a toast. The busy flag is set
 * for the whole call and cleared in finally. It therefore drops on success, on invalid input and
 * on a thrown exception. On success the row dialog closes and the loaded table is cleared. On
 * invalid input both stay, so the user can pick another row.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.utils.CsvTable
import com.jalvovel.logger.viewmodel.MainViewModel

internal suspend fun importSingleCoordinate(
    viewModel: MainViewModel,
    stationId: Long,
    table: CsvTable,
    context: Context,
    coordImporting: MutableState<Boolean>,
    coordSelectedRow: MutableState<Int>,
    coordLatCol: MutableState<Int>,
    coordLonCol: MutableState<Int>,
    coordType: MutableState<String>,
    showCoordRowDialog: MutableState<Boolean>,
    coordTable: MutableState<CsvTable?>,
) {
    coordImporting.value = true
    try {
        val built: Record? = viewModel.buildSingleCoordinateRecord(
            stationId,
            table,
            coordSelectedRow.value,
            coordLatCol.value,
            coordLonCol.value,
            coordType.value,
        )
        if (built == null) {
            Toast.makeText(
                context,
                context.getString(R.string.coord_import_invalid),
                Toast.LENGTH_LONG,
            ).show()
            // This early return still runs the finally block, so coordImporting is reset here too.
            return
        }
        viewModel.applySingleCoordinateRecord(built)
        showCoordRowDialog.value = false
        // Dropping the table ends this import session, and the next import has to load a file
        // again.
        coordTable.value = null
        Toast.makeText(
            context,
            context.getString(R.string.coord_import_single_done),
            Toast.LENGTH_SHORT,
        ).show()
    } finally {
        coordImporting.value = false
    }
}
