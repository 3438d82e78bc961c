package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CsvTable
import com.jalvovel.logger.viewmodel.MainViewModel

/** 导入坐标 CSV 列表：读取、解析并打开字段映射预览。 */
internal suspend fun importCoordinateCsv(
    context: Context,
    uri: Uri,
    viewModel: MainViewModel,
    coordCsvLoading: MutableState<Boolean>,
    coordStationCol: MutableState<Int>,
    coordLatCol: MutableState<Int>,
    coordLonCol: MutableState<Int>,
    coordImportType: MutableState<String>,
    coordLooseMatch: MutableState<Boolean>,
    coordCsvTable: MutableState<CsvTable?>,
    showCoordMappingDialog: MutableState<Boolean>
) {
    // The loading flag is raised before the try so the finally block always clears it, whether
    // reading, parsing or column selection fails.
    coordCsvLoading.value = true
    try {
        val displayName = resolveDisplayName(context, uri) ?: "coordinates.csv"
        // A null stream from the resolver becomes an error and ends in the toast below. maxBytes
        // here is 5 * 1024 * 1024 = 5,242,880 bytes.
        val bytes = context.contentResolver.openInputStream(uri)?.use { inputStream ->
            readLimitedBytes(inputStream, maxBytes = 5 * 1024 * 1024)
        } ?: error("无法读取文件")
        val table = viewModel.parseCoordinateCsv(displayName, bytes)
        // The triple holds the station, latitude and longitude column indices, in that order.
        val auto = CoordinateCsvImporter.autoSelectColumns(table)
        coordStationCol.value = auto.first
        coordLatCol.value = auto.second
        coordLonCol.value = auto.third
        // Import type and loose matching are reset on every import, so choices from an earlier
        // file never carry over.
        coordImportType.value = "LOCATION"
        coordLooseMatch.value = false
        coordCsvTable.value = table
        showCoordMappingDialog.value = true
    } catch (e: Exception) {
        // Falls back to the generic invalid-file text when the exception has no message.
        Toast.makeText(
            context,
            context.getString(R.string.coord_import_read_failed, e.message ?: context.getString(R.string.coord_import_invalid)),
            Toast.LENGTH_LONG
        ).show()
    } finally {
        coordCsvLoading.value = false
    }
}
