/*
 * Renders one clickable check-list card for a DeviceCheckStation and picks its background, border
 * and side-bar colors from three inputs: whether a device SN exists, whether a check result was
 * found, and whether that result is abnormal. The station's fields are copied into a Station so
 * the shared StationCardContent renderer can draw the body. Status and detail views are passed to
 * it as slots. The date formatter and the copied Station are remembered across recompositions.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.data.StationTagRow
import com.jalvovel.logger.ui.components.StationCardContent
import com.jalvovel.logger.viewmodel.DeviceCheckStation
import java.text.SimpleDateFormat
import java.util.Locale

// One station card of the check list; with a device SN and a check result, a green
// (normal) or orange (abnormal) accent tints the card, its border and a side bar.
@Composable
internal fun StationCheckRow(
    station: DeviceCheckStation,
    tag: StationTagRow?,
    found: CheckFound?,
    abnormal: Boolean,
    hasDeviceSn: Boolean,
    onClick: () -> Unit
) {
    // The theme counts as dark when the background luminance is below 0.5. Dark themes get
    // translucent accent tints (alpha 0.14), while light themes get fixed pale colors.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // The first matching branch wins, so a missing SN or a null result gives the plain surface
    // color whatever abnormal says. For example, with an SN, a non-null result, abnormal false and
    // a light theme, the card gets 0xFFE8F5E9.
    val cardBg = when {
        !hasDeviceSn || found == null -> MaterialTheme.colorScheme.surface
        abnormal && isDark -> ORANGE_ABNORMAL.copy(alpha = 0.14f)
        !abnormal && isDark -> GREEN_FOUND.copy(alpha = 0.14f)
        abnormal -> Color(0xFFFFF3E0)
        else -> Color(0xFFE8F5E9)
    }

    // A null accent turns off both the border and the side bar, using the same gating as cardBg.
    val accent = when {
        !hasDeviceSn -> null
        found == null -> null
        abnormal -> ORANGE_ABNORMAL
        else -> GREEN_FOUND
    }

    // Created once for this row and handed to the detail slot to format check times in the default
    // locale.
    val checkTimeFmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }

    // 复用 StationCard 的基础信息渲染。
    val s = remember(station) {
        // Keyed on station, so the copy is rebuilt only when the station argument changes.
        Station(
            id = station.stationId,
            projectId = station.projectId,
            name = station.name,
            sortOrder = station.sortOrder,
            latitude = station.latitude,
            longitude = station.longitude,
            instrumentType = station.instrumentType,
            createdAt = station.createdAt
        )
    }

    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp, pressedElevation = 6.dp),
        border = accent?.let { BorderStroke(1.dp, it.copy(alpha = if (isDark) 0.4f else 0.3f)) }
    ) {
        // The IntrinsicSize.Min height gives the row a defined height, so the side bar's
        // fillMaxHeight matches the content's height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            if (accent != null) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                        .background(accent)
                )
            }
            // weight(1f) gives the content all the width left after the 4dp bar.
            Box(modifier = Modifier.weight(1f)) {
                // Without a device SN the content is shown read-only. Each slot calls the function
                // returned by its helper.
                StationCardContent(
                    station = s,
                    tagRow = tag,
                    latestRecord = station.lastRecordTime,
                    isReadOnly = !hasDeviceSn,
                    statusSlot = { StationCheckStatusText(hasDeviceSn, found, abnormal, ORANGE_ABNORMAL, GREEN_FOUND)() },
                    detailSlot = { StationCheckRowDetails(hasDeviceSn, station, found, checkTimeFmt, accent)() }
                )
            }
        }
    }
}
