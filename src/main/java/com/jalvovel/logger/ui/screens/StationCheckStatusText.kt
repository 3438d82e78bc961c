/*
 * Composable that shows exactly one status label per station row. The cases are checked in a fixed
 * order of precedence: no serial number, not found, abnormal, found. The colours for the abnormal
 * and found states come from the caller.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R

/**
 * found is only tested for null here. Its contents are never read.
 */
internal class StationCheckStatusText(
    private val hasDeviceSn: Boolean, private val found: CheckFound?, private val abnormal: Boolean, private val orangeColor: Color, private val greenColor: Color,
) {
    /**
     * Operator invoke lets callers draw it as statusText() inside a composable.
     */
    @Composable
    operator fun invoke() {
        // Order matters. If hasDeviceSn is false, "no SN" shows even when found is set. If found
        // is null, abnormal is ignored. Only found non-null with abnormal true gives the orange
        // warning, and otherwise the green tick shows.
        if (!hasDeviceSn) Text(
            stringResource(R.string.station_check_no_sn),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(6.dp)
                )
                .padding(horizontal = 6.dp, vertical = 2.dp)
        )
        else if (found == null) Text(
            "○ ${stringResource(R.string.station_check_not_found)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        else if (abnormal) Text(
            "⚠ ${stringResource(R.string.station_check_abnormal)}",
            color = orangeColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
        else Text(
            "✓ ${stringResource(R.string.station_check_found)}",
            color = greenColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
