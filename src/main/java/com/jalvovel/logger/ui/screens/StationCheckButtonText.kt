/*
 * Builds the row content of the station-check button, with a label that follows the scanning
 * state.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.R

/**
 * Reading scanning.value during composition switches the label when the state flips: true shows
 * the stop string.
 */
internal fun stationCheckButtonText(
    scanning: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        if (scanning.value) stringResource(R.string.station_check_stop) else stringResource(R.string.station_check_start),
        fontSize = 14.sp,
    )
}
