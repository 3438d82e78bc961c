/*
 * Renders the button that moves coordinate import from column mapping on to row selection. It is
 * enabled only when latitude and longitude are mapped to two different, non-negative columns.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.jalvovel.logger.R

@Composable
internal fun CoordMappingButton(
    coordLatCol: MutableState<Int>,
    coordLonCol: MutableState<Int>,
    showCoordMappingDialog: MutableState<Boolean>,
    coordSelectedRow: MutableState<Int>,
    showCoordRowDialog: MutableState<Boolean>,
) {
    // A negative index means the column is unmapped, and mapping both to the same column is
    // refused, so lat 2 with lon 2 disables the button.
    val mappingEnabled = coordLatCol.value >= 0 &&
        coordLonCol.value >= 0 &&
        coordLatCol.value != coordLonCol.value
    Button(
        onClick = {
            showCoordMappingDialog.value = false
            coordSelectedRow.value = 0
            showCoordRowDialog.value = true
        },
        enabled = mappingEnabled,
    ) {
        Text(
            stringResource(R.string.coord_import_next),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
