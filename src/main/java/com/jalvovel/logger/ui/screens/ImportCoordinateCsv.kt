package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalvovel.logger.R
import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CsvTable
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * 打开 CSV 后读入表格并预选名称/纬度/经度列，随后弹出坐标映射对话框。
 */
suspend fun importCoordinateCsv(
    context: Context,
    uri: Uri,
    viewModel: MainViewModel,
    coordNameCol: MutableState<Int>,
    coordLatCol: MutableState<Int>,
    coordLonCol: MutableState<Int>,
    coordType: MutableState<String>,
    coordTable: MutableState<CsvTable?>,
    coordSelectedRow: MutableState<Int>,
    showCoordMappingDialog: MutableState<Boolean>,
) {
    // Any failure, including a missing stream or a parse error, ends in a long toast instead of
    // opening the dialog.
    try {
        // Falls back to a fixed name when the display name cannot be resolved.
        val name = resolveDisplayName(context, uri) ?: "coordinates.csv"
        // 最多读取 5 MiB
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            readLimitedBytes(input, 5242880)
        } ?: throw IllegalStateException("无法读取文件")
        val table = viewModel.parseCoordinateCsv(name, bytes)
        val pick = CoordinateCsvImporter.autoSelectColumns(table)
        // State is written only after parsing succeeds, so a failed import leaves the previous
        // table untouched.
        coordNameCol.value = pick.first
        coordLatCol.value = pick.second
        coordLonCol.value = pick.third
        coordType.value = "LOCATION"
        coordTable.value = table
        coordSelectedRow.value = 0
        showCoordMappingDialog.value = true
    } catch (e: Exception) {
        // A null exception message is shown as empty text.
        Toast.makeText(
            context,
            context.getString(
                R.string.coord_import_read_failed,
                e.message.orEmpty(),
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
