/*
 * Loads a user-picked CSV through the content resolver, caps its size, parses it via the view
 * model and pre-fills the coordinate mapping state before opening the mapping dialog. Two
 * overloads do this for different sets of dialog state. The public one also resets the selected
 * row to 0, while the internal one drives a loading flag and clears loose matching. Both resolve a
 * display name first and read bytes with readLimitedBytes. Both turn any exception into a long
 * toast instead of propagating it.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jalvovel.logger.R
import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CsvTable
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import java.io.InputStream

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
    try {
        // When the provider gives no display name, the fallback name is what the parser receives.
        val name = resolveDisplayName(context, uri) ?: "coordinates.csv"
        // 最多读取 5 MiB
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            readLimitedBytes(input, 5242880)
        } ?: throw IllegalStateException("无法读取文件")
        val table = viewModel.parseCoordinateCsv(name, bytes)
        val pick = CoordinateCsvImporter.autoSelectColumns(table)
        // The picked triple is unpacked in the order name, latitude, longitude.
        coordNameCol.value = pick.first
        coordLatCol.value = pick.second
        coordLonCol.value = pick.third
        coordType.value = "LOCATION"
        coordTable.value = table
        coordSelectedRow.value = 0
        // The dialog flag is raised last, so an exception anywhere above leaves the dialog closed
        // and only the toast appears.
        showCoordMappingDialog.value = true
    } catch (e: Exception) {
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
    // The loading flag is cleared in finally, so it returns to false on success and on every
    // caught failure alike.
    coordCsvLoading.value = true
    try {
        val displayName = resolveDisplayName(context, uri) ?: "coordinates.csv"
        val bytes = context.contentResolver.openInputStream(uri)?.use { inputStream ->
            readLimitedBytes(inputStream, maxBytes = 5 * 1024 * 1024)
        } ?: error("无法读取文件")
        val table = viewModel.parseCoordinateCsv(displayName, bytes)
        val auto = CoordinateCsvImporter.autoSelectColumns(table)
        coordStationCol.value = auto.first
        coordLatCol.value = auto.second
        coordLonCol.value = auto.third
        coordImportType.value = "LOCATION"
        coordLooseMatch.value = false
        coordCsvTable.value = table
        showCoordMappingDialog.value = true
    } catch (e: Exception) {
        // A null exception message falls back to the coord_import_invalid string here, whereas the
        // public overload inserts an empty string.
        Toast.makeText(
            context,
            context.getString(R.string.coord_import_read_failed, e.message ?: context.getString(R.string.coord_import_invalid)),
            Toast.LENGTH_LONG
        ).show()
    } finally {
        coordCsvLoading.value = false
    }
}

/** 取 content Uri 的显示文件名；提供方不给出时返回 null。 */
internal fun resolveDisplayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }

/** 读入整个流，超过 maxBytes 时抛出异常（调用方以“读取文件失败”提示）。 */
internal fun readLimitedBytes(input: InputStream, maxBytes: Int): ByteArray {
    // The size is checked only after each chunk is written, so at most 8191 bytes beyond maxBytes
    // can be buffered before the throw. With the 5 MiB limit, 5242880 bytes pass and 5242881 fail,
    // and the message reads "5 MB".
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        out.write(buffer, 0, n)
        if (out.size() > maxBytes) throw IllegalStateException("文件超过 ${maxBytes / (1024 * 1024)} MB")
    }
    return out.toByteArray()
}
