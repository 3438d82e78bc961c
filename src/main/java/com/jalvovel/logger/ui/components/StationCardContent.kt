package com.jalvovel.logger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R
import com.jalvovel.logger.data.InstrumentType
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.data.StationTagRow
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.ui.theme.Radius
import com.jalvovel.logger.ui.theme.Space
import com.jalvovel.logger.utils.MapNavigator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 台站卡片的内容（台站列表与台站核对共用，外层 Card 由调用方提供）：名称、仪器类型、坐标、
 * 记录标签（RTK / 照片 / GPS 记录数与设备数，为 0 的不显示）、最近记录时间。
 * statusSlot 放在名称行右侧，detailSlot 放在最下方；isReadOnly 时内容变淡。
 */
@Composable
fun StationCardContent(
    station: Station,
    tagRow: StationTagRow?,
    latestRecord: Long?,
    isReadOnly: Boolean,
    statusSlot: @Composable () -> Unit,
    detailSlot: @Composable () -> Unit
) {
    val timeFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    Column(
        Modifier.fillMaxWidth().padding(Space.m).alpha(if (isReadOnly) 0.6f else 1f),
        verticalArrangement = Arrangement.spacedBy(Space.xs)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            Text(station.name, style = AppTypography.title, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f, fill = false))
            val types = InstrumentType.summaryOf(station.instrumentType)
            if (types.isNotEmpty()) {
                val color = Color(InstrumentType.primaryOf(station.instrumentType)?.color ?: InstrumentType.CUSTOM.color)
                StationTag(types, color, color.copy(alpha = 0.12f))
            }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) { statusSlot() }
        }
        if (MapNavigator.hasLocation(station.latitude, station.longitude)) {
            Text(
                "%.6f, %.6f".format(Locale.US, station.latitude, station.longitude),
                style = AppTypography.auxiliary,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        if (tagRow != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                if (tagRow.rtk > 0) StationTag("🛰️ RTK ${tagRow.rtk}", AppColor.rtkTeal, AppColor.rtkSoft)
                if (tagRow.gps > 0) StationTag("📍 GPS ${tagRow.gps}", AppColor.gpsBlue, AppColor.gpsSoft)
                if (tagRow.photo > 0) StationTag("📷 ${tagRow.photo}", AppColor.gpsBlue, AppColor.gpsSoft)
                if (tagRow.deviceCount > 0) StationTag("📟 ${tagRow.deviceCount}", AppColor.deviceBrown, AppColor.deviceSoft)
            }
        }
        Text(
            if (latestRecord != null) "${stringResource(R.string.management_last_record)} ${timeFmt.format(Date(latestRecord))}"
            else stringResource(R.string.station_check_no_last_record),
            style = AppTypography.auxiliary,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        detailSlot()
    }
}

@Composable
private fun StationTag(text: String, color: Color, bg: Color) {
    Text(
        text,
        modifier = Modifier.background(bg, Radius.smallShape).padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        style = AppTypography.micro
    )
}
