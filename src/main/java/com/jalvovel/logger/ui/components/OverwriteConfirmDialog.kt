/*
 * Builds a Material 3 alert dialog that asks the user to confirm replacing a stored location with
 * a new coordinate. When an existing record is given, its source, coordinates, accuracy and update
 * time come first, followed by a spacer line. The new coordinate, the caller's detail text, an
 * optional distance and any error-coloured hints follow. The buttons and the dismiss request only
 * call the caller's callbacks, and the dialog keeps no state beyond the remembered date formatter.
 */
package com.jalvovel.logger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R
import com.jalvovel.logger.viewmodel.ExistingLocationInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 通用覆盖确认框: 展示「已有的 vs 将要写入的」两组坐标信息, 并让用户确认.
 */
@Composable
fun OverwriteConfirmDialog(
    existing: ExistingLocationInfo?,
    newLat: Double,
    newLon: Double,
    /** 新点详情行 */
    newDetailText: String,
    /** 现有点 ↔ 新点距离(米); 为 null 时不显示 */
    distanceMeters: Double?,
    /** 额外提示, 以错误色显示 */
    extraHints: List<String> = emptyList(),
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Remembering the formatter builds it once rather than on every recomposition; it follows the
    // device locale, while the numbers below use Locale.US so the decimal separator is always a
    // dot.
    val timeFmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) { Text(text = stringResource(R.string.overwrite_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.cancel)) }
        },
        title = {
            Text(text = stringResource(R.string.overwrite_title))
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (existing != null) {
                    // A null source is shown as an em dash.
                    Text(text = stringResource(R.string.overwrite_existing_source, existing.source ?: "—"))
                    Text(text = stringResource(R.string.overwrite_existing_coord, fmtCoord(existing.lat), fmtCoord(existing.lon)))
                    Text(text = stringResource(R.string.overwrite_existing_accuracy, existing.accuracyText))
                    // updatedAt goes to Date(long), so it is read as epoch milliseconds.
                    Text(text = stringResource(R.string.overwrite_existing_time, timeFmt.format(Date(existing.updatedAt))))
                    // A text holding a single space acts as a blank line between the existing and
                    // new groups.
                    Text(text = " ")
                }
                Text(text = stringResource(R.string.overwrite_new_coord, fmtCoord(newLat), fmtCoord(newLon)))
                Text(text = newDetailText)
                if (distanceMeters != null) {
                    // Distance is shown with one decimal, so 12.36 becomes "12.4".
                    Text(text = stringResource(R.string.overwrite_distance, "%.1f".format(Locale.US, distanceMeters)))
                }
                extraHints.forEach { hint ->
                    Text(text = hint, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}

/**
 * Nine fractional digits, so 31.2 becomes "31.200000000".
 */
private fun fmtCoord(v: Double): String = "%.9f".format(Locale.US, v)
