package com.jalvovel.logger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.ui.theme.Radius
import com.jalvovel.logger.ui.theme.Space

/**
 * 台站下的一台设备：名称、SN · 型号、最近一次状态摘要（状态 · 电量）。
 * showSwipeHint 时右侧显示"›"，提示列表可继续滑动。
 */
@Composable
fun DeviceCard(
    device: Device,
    showSwipeHint: Boolean,
    onClick: () -> Unit
) {
    val status = remember(device.lastStatus) { GdstStatus.parse(device.lastStatus) }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp, 4.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(Space.m), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "📟",
                modifier = Modifier.background(AppColor.deviceSoft, Radius.smallShape).padding(Space.s),
                style = AppTypography.title
            )
            Spacer(Modifier.width(Space.m))
            Column(Modifier.weight(1f)) {
                Text(device.name.ifBlank { device.sn }, style = AppTypography.title, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                Text(
                    listOf("SN ${device.sn}", device.model).filter { it.isNotBlank() }.joinToString(" · "),
                    style = AppTypography.auxiliary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                status?.let { Text(it.summary(), style = AppTypography.auxiliary, color = AppColor.deviceBrown) }
            }
            if (showSwipeHint) {
                Text("›", style = AppTypography.title, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
