package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.R
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkDevice
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.ui.theme.AppColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

// ═══════════════════════════════════════════════════════════════════════════════
// 帮助说明
// ═══════════════════════════════════════════════════════════════════════════════
private fun showHelp(
    helpTitle: MutableState<String>,
    helpLines: MutableState<List<String>>,
    title: String,
    lines: List<String>
) {
    helpTitle.value = title
    helpLines.value = lines
}

// ═══════════════════════════════════════════════════════════════════════════════
// RTK 外接定位设置
// ═══════════════════════════════════════════════════════════════════════════════
private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

// 绑定当前已连接的设备（下次启动自动连接）
private fun rtkBindCurrent(
    rtkService: RtkBleService,
    rtkBinding: RtkBinding,
    context: Context,
    rtkBoundId: MutableState<String>,
    rtkBoundName: MutableState<String>
) {
    val st = rtkService.status
    val mac = st.deviceId.ifEmpty { "" }
    // Without a device id there is nothing to bind, so nothing is saved.
    if (mac.isEmpty()) {
        toast(context, "未获取到当前 RTK 设备信息")
        return
    }
    // Falls back to the id when the device reports no name.
    val nm = st.deviceName.ifEmpty { mac }
    rtkBinding.save(mac, nm)
    rtkService.setBound(mac, nm)
    rtkBoundId.value = mac; rtkBoundName.value = nm
    toast(context, "已绑定 $nm")
}

private fun rtkUnbind(
    rtkBinding: RtkBinding,
    rtkService: RtkBleService,
    rtkBoundId: MutableState<String>,
    rtkBoundName: MutableState<String>,
    context: Context
) {
    rtkBinding.clear()
    rtkService.setBound("", "")
    rtkBoundId.value = ""; rtkBoundName.value = ""
    toast(context, "已解除绑定")
}

private fun rtkStartScan(
    context: Context,
    rtkService: RtkBleService,
    rtkScope: CoroutineScope,
    rtkDevices: MutableState<List<RtkDevice>>,
    rtkScanning: MutableState<Boolean>
) {
    if (!RtkPermissions.hasPermissions(context)) {
        toast(context, "缺少蓝牙扫描权限")
        return
    }
    if (!rtkService.isBluetoothEnabled()) { toast(context, "蓝牙未开启"); return }
    // Clears results from any earlier scan so only devices seen in this scan are shown.
    rtkDevices.value = emptyList()
    rtkScanning.value = true
    // 同一地址的设备只保留最新一次的扫描结果
    rtkService.scan({ d ->
        val cur = rtkDevices.value.toMutableList()
        // Addresses are compared ignoring case, so the same device reported in a different letter
        // case replaces its entry instead of appearing twice.
        val i = cur.indexOfFirst { it.address.equals(d.address, ignoreCase = true) }
        if (i >= 0) cur[i] = d else cur.add(d)
        rtkDevices.value = cur
    }, 8000)
    // 扫描结束后按信号从强到弱排序
    rtkScope.launch {
        // Waits 300 ms past the 8000 ms scan window so results delivered near the end are in the
        // list before the flag clears and it is sorted.
        delay(8300); rtkScanning.value = false
        rtkDevices.value = rtkDevices.value.sortedByDescending { it.rssi }
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// UI 组件
// ═══════════════════════════════════════════════════════════════════════════════

// ── 存储选择器 ────────────────────────────────────────────────────────────────
private fun storageChange(onStorageChange: (Uri) -> Unit, context: Context, uri: Uri?) {
    // A null uri leaves storage unchanged and shows no toast.
    uri?.let {
        onStorageChange(it)
        Toast.makeText(context, context.getString(R.string.storage_success), Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun HelpChip(label: String, onClick: () -> Unit) {
    Text(
        text = "$label ›",
        fontSize = 13.sp,
        color = AppColor.rtkTeal,
        modifier = Modifier
            .background(AppColor.rtkBg, RoundedCornerShape(6.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

// ── 辅助函数 ──────────────────────────────────────────────────────────────────
private fun generateAvatarColor(name: String): androidx.compose.ui.graphics.Color {
    val hash = name.hashCode().absoluteValue
    // Example: a hash of 725 gives hue 5.
    val hue = (hash % 360).toFloat()
    return androidx.compose.ui.graphics.Color.hsl(hue, 0.6f, 0.55f)
}
