/*
 * Composable content for one station row's detail lines: an optional serial-number chip, the
 * record count, and a snapshot time when the check produced a match. Every value is passed in
 * through the constructor, so invoke reads only its fields and the theme. The caller supplies the
 * shared date format and an optional accent colour.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.R
import com.jalvovel.logger.viewmodel.DeviceCheckStation
import java.text.SimpleDateFormat
import java.util.Date

/**
 * found being null drops the snapshot-time line. accent being null falls back to the theme's
 * onSurfaceVariant colour.
 */
internal class StationCheckRowDetails(
    private val hasDeviceSn: Boolean, private val station: DeviceCheckStation, private val found: CheckFound?, private val timeFormat: SimpleDateFormat, private val accent: Color?,
) {
    /**
     * Declared as an operator so a caller can draw it with details() inside a composable scope.
     */
    @Composable
    operator fun invoke() {
        // Without a device serial number the whole chip row is skipped, and only the count and
        // time lines are shown.
        if (hasDeviceSn) {
            // Example: with sn "A1" and three devices the text reads "A1 +2". With one device it
            // reads just "A1".
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fixed small label drawn on a rounded surfaceVariant background, so it reads as a
                // tag in front of the serial text.
                Text(
                    "SN",
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                )
                Spacer(Modifier.width(4.dp))
                // First device SN, followed by "+N" when the station has more devices
                Text(
                    station.sn + if (station.devices.size > 1) " +${station.devices.size - 1}" else "",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
        // The record count line is always shown, whatever the SN and found state.
        Text(
            stringResource(R.string.station_check_record_count, station.recordCount),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Date(found.at) reads the value as epoch milliseconds. timeFormat then renders it in that
        // formatter's own pattern and time zone.
        if (found != null) Text(
            stringResource(R.string.station_check_snapshot_time, timeFormat.format(Date(found.at))),
            color = accent ?: MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
