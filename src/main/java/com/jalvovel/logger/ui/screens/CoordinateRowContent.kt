/*
 * Renders one selectable row of the coordinate mapping preview. It reads the row's name, longitude
 * and latitude cells using the currently chosen column indices and asks CoordinateCsvImporter
 * whether the row is valid. It then shows a radio button bound to the shared selected-row state,
 * beside a label drawn in the error color when the row is invalid.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CsvTable

/**
 * 坐标映射对话框中的行项目。
 */
@Composable
fun LazyItemScope.CoordinateRowContent(
    items: List<List<String>>,
    index: Int,
    table: CsvTable,
    coordLatCol: MutableState<Int>,
    coordLonCol: MutableState<Int>,
    coordNameCol: MutableState<Int>,
    coordSelectedRow: MutableState<Int>,
) {
    val row = items[index]
    val valid = CoordinateCsvImporter.isRowValid(
        table,
        index,
        coordLatCol.value,
        coordLonCol.value,
    )
    // getOrNull turns a negative or past-the-end column index into an empty cell. For example, a
    // name column 0 holding "A1", lon "120.1" and lat "30.2" gives "A1  经度 120.1 · 纬度 30.2". A
    // negative name column drops both the name and its two-space separator.
    val label = buildString {
        if (coordNameCol.value >= 0) {
            append(row.getOrNull(coordNameCol.value)?.trim().orEmpty())
            append("  ")
        }
        append("经度 ")
        append(row.getOrNull(coordLonCol.value)?.trim().orEmpty())
        append(" · 纬度 ")
        append(row.getOrNull(coordLatCol.value)?.trim().orEmpty())
        if (!valid) {
            append("（经纬度非法）")
        }
    }
    val selected = coordSelectedRow.value == index
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click handler is remembered per index, so the same lambda instance is reused when
        // this row recomposes for the same index.
        RadioButton(
            selected = selected,
            onClick = remember(index) { SelectCoordRow(index, coordSelectedRow) },
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = if (valid) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            maxLines = 2,
        )
    }
}
