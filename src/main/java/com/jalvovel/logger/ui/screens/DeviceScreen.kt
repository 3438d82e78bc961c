/*
 * Shows one device, its last read status and the status snapshots saved for it, with actions to
 * refresh the status over Bluetooth, save a snapshot, rename and delete. The device is fetched
 * from the view model by id and fetched again whenever loadTick is bumped. Its lastStatus string
 * is parsed into a GdstStatus, and the station's record stream is filtered down to this device's
 * DEVICE_STATUS entries. A refresh runs as follows: permission check, then refreshStatus, then the
 * scanner read, then updateDeviceStatus, then a loadTick bump that reloads the device. The dialogs
 * sit outside the main column and open from plain state flags.
 */
package com.jalvovel.logger.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 设备详情 + 最近状态 + 状态快照（DEVICE_STATUS 记录）+ 查看/重命名/删除/刷新状态/保存快照
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceScreen(deviceId: Long, viewModel: MainViewModel, onBack: () -> Unit) {
    // The context feeds the scanner, the permission check and the toasts; the scope runs the scan
    // coroutine and is cancelled when this screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var device by remember { mutableStateOf<Device?>(null) }
    // This counter carries no data; its only job is to be a key of the LaunchedEffect below, so
    // incrementing it after any write re-fetches the device.
    var loadTick by remember { mutableIntStateOf(0) }
    // True while a scan runs; it stops refreshStatus from starting a second scan and disables the
    // refresh button.
    var scanning by remember { mutableStateOf(false) }
    // An empty string means no message is shown; refreshStatus clears it at the start of each
    // scan.
    var errorMsg by remember { mutableStateOf("") }
    // Held as states so the menu content (DeviceScreenDropdownContent) can set them.
    val showMenuState = remember { mutableStateOf(false) }
    val showRenameState = remember { mutableStateOf(false) }
    val showDeleteState = remember { mutableStateOf(false) }
    val renameInputState = remember { mutableStateOf("") }
    var showMenu by showMenuState
    var showRename by showRenameState
    var showDelete by showDeleteState
    var renameInput by renameInputState
    var viewingSnapshot by remember { mutableStateOf<Record?>(null) }

    // Runs on first composition and again whenever deviceId or loadTick changes; until the first
    // fetch returns, device stays null and the screen shows only a spinner.
    LaunchedEffect(deviceId, loadTick) {
        device = viewModel.getDeviceById(deviceId)
    }

    val current = device
    // Keyed on the Device object, so parsing reruns only when a new device is loaded; a null
    // result is treated everywhere below as "status not read yet".
    val status = remember(current) { GdstStatus.parse(current?.lastStatus) }

    // 该台项目下的状态快照记录，按时间倒序
    val stationId = current?.stationId ?: 0L
    // While the device is still null, stationId falls back to 0L; the list starts empty until the
    // flow emits.
    val allRecords by viewModel.getAllRecords(stationId).collectAsState(initial = emptyList())
    // Recomputed when the records or the device change; with no device the list is empty,
    // otherwise newest first, e.g. timestamps 100, 300, 200 become 300, 200, 100.
    val snapshots = remember(allRecords, current) {
        if (current == null) emptyList()
        else allRecords.filter { it.type == "DEVICE_STATUS" && matchesDevice(it, current) }
            .sortedByDescending { it.timestamp }
    }

    // Returns without effect if no device is loaded or a scan is already running; an empty SN only
    // sets an error message.
    fun refreshStatus() {
        device?.let { d ->
            if (scanning) return@let
            if (d.sn.isEmpty()) {
                errorMsg = "设备 SN 为空，无法读取状态"
                return@let
            }
            // scanning is set before the coroutine starts, so a second tap during the same frame
            // hits the guard above and returns.
            scanning = true
            errorMsg = ""
            scope.launch {
                val scanner = GdstScanner(context)
                // The coroutine suspends here; scanning is reset right after, whatever the
                // outcome, so the button comes back in both the success and failure paths.
                val result = scanner.readBySn(d.sn, 15_000L)
                scanning = false
                if (result == null) {
                    // The scanner's own lastError is preferred; the generic "not found" text is
                    // used only when lastError is empty.
                    errorMsg = scanner.lastError.ifEmpty { "未发现设备，请确认已开机且在附近" }
                    return@launch
                }
                // After the status is written there is a 150 ms pause, then loadTick is bumped so
                // the device is read back with its new lastStatus; without the bump the screen
                // would keep the old Device object and old status.
                viewModel.updateDeviceStatus(d.id, result)
                delay(150)
                loadTick++
            }
        }
    }

    // Starts a scan only when every requested permission was granted; any denial shows an error
    // instead. An empty result map also counts as all granted, because all on an empty collection
    // returns true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) refreshStatus() else errorMsg = "未授予蓝牙权限"
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        current?.name ?: "设备详情",
                        style = AppTypography.title.copy(fontWeight = FontWeight.Bold)
                    )
                    // The model badge appears only for a loaded device with a non-empty model
                    // string.
                    if (current != null && current.model.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            current.model,
                            modifier = Modifier
                                .background(AppColor.rtkSoft, RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = AppColor.rtkTeal,
                            style = AppTypography.micro
                        )
                    }
                }
            },
            modifier = Modifier.height(56.dp),
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Outlined.ArrowBack, null)
                }
            },
            actions = {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Outlined.MoreVert, null)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // DeviceScreenDropdownContent gets the MutableState holders rather than the
                    // delegated vars, so it can close the menu, prefill the rename text and open
                    // either dialog. Its result is invoked with the menu's scope as receiver.
                    DeviceScreenDropdownContent(current, showMenuState, renameInputState, showRenameState, showDeleteState)(this)
                }
            }
        )

        // Returning from the Column lambda here means every card below can use current as
        // non-null; the dialogs further down are still composed.
        if (current == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Column
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ===== 设备信息卡 =====
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("设备信息", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    InfoRow("名称", current.name)
                    InfoRow("SN", current.sn)
                    if (current.model.isNotEmpty()) InfoRow("型号", current.model)
                    // A creation time of zero or less prints as "--" (see formatTime).
                    InfoRow("添加时间", formatTime(current.createdAt))
                }
            }

            // ===== 最近状态卡 =====
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("最近状态", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        // The "updated at" time is shown only once a status has been parsed.
                        if (status != null)
                            Text("更新于 ${formatTime(status.updatedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                    }
                    if (status == null) {
                        Text(
                            "尚未读取状态。请把设备开机放在附近后点「刷新状态」。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    } else {
                        // Each label/value pair from detailLines becomes one row, in the order
                        // detailLines returns them.
                        status.detailLines().forEach { (label, value) -> InfoRow(label, value) }
                        if (status.rawHex.isNotEmpty()) {
                            Spacer(Modifier.height(4.dp))
                            Text("原始广播：${status.rawHex}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
                        }
                    }
                }
            }

            // ===== 操作按钮 =====
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Permissions are checked on every tap; if any are missing, the launcher asks for
                // them and its callback starts the scan.
                Button(
                    onClick = {
                        // The scan needs the Bluetooth permissions, asked first as the scan screens do.
                        if (RtkPermissions.hasPermissions(context)) refreshStatus()
                        else permissionLauncher.launch(RtkPermissions.requiredPermissions())
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    enabled = !scanning
                ) { Text(if (scanning) "读取中…" else "刷新状态", fontSize = 14.sp) }

                // Saves the parsed status as a snapshot under the device's station; the callback
                // reports success or failure with a short toast.
                Button(
                    onClick = {
                        current.let { d ->
                            if (status == null) {
                                // With no parsed status, nothing is saved and an error message is
                                // shown.
                                errorMsg = "尚无设备状态，请先点「刷新状态」"
                                return@let
                            }
                            viewModel.saveDeviceSnapshot(d.stationId, d, status) { ok ->
                                Toast.makeText(context, if (ok) "状态快照已保存" else "保存快照失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    enabled = status != null
                ) { Text("保存状态快照", fontSize = 14.sp) }
            }

            // One line shows the latest error from a scan, a permission request or a save attempt,
            // below the buttons.
            if (errorMsg.isNotEmpty()) {
                Text(errorMsg, color = AppColor.error, fontSize = 12.sp)
            }

            Text(
                "提示：状态来自设备 BLE 广播（只读）；1C/4C 广播格式一致，4C 的型号/电池/多通道状态已支持；实时波形上传需 GATT 数据流，Android 端暂未移植。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )

            // ===== 状态快照列表（type=DEVICE_STATUS） =====
            Text(
                "状态快照（${snapshots.size}）",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            // An empty list shows a hint instead of cards.
            if (snapshots.isEmpty()) {
                Text(
                    "暂无快照。点「保存状态快照」可保存一条 DEVICE_STATUS 记录。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                // Tapping a card stores that record in viewingSnapshot, which opens the detail
                // dialog at the end of this function.
                snapshots.forEach { rec ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                    ) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { viewingSnapshot = rec }
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "📟 设备状态",
                                    modifier = Modifier
                                        .background(AppColor.deviceSoft, RoundedCornerShape(10.dp))
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                    color = AppColor.deviceBrown,
                                    fontSize = 12.sp
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(formatTime(rec.timestamp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            }
                            // A null note shows as empty text; the card shows at most six lines,
                            // and the dialog shows the full text.
                            Text(
                                rec.textNote ?: "",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 12.sp,
                                maxLines = 6
                            )
                        }
                    }
                }
            }
        }
    }

    // ===== 重命名弹窗 =====
    if (showRename) {
        // The dialog closes on Save even when the input is blank. Only a non-blank name is sent,
        // and once it is written the screen reloads through loadTick.
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                TextButton(onClick = {
                    showRename = false
                    if (renameInput.isNotBlank()) {
                        // Sends the raw input (not trimmed); the callback bumps loadTick so the
                        // title and info card show the new name.
                        viewModel.renameDevice(deviceId, renameInput) { loadTick++ }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("取消") } },
            title = { Text("重命名设备") },
            text = {
                OutlinedTextField(
                    renameInput,
                    { renameInput = it },
                    label = { Text("名称") },
                    singleLine = true
                )
            }
        )
    }

    // ===== 删除确认 =====
    if (showDelete) {
        // Confirming closes the dialog, asks the view model to delete the device and navigates
        // back at once, without waiting for a result.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    viewModel.deleteDevice(deviceId)
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("取消") } },
            title = { Text("删除设备") },
            text = { Text("确定删除设备「${current?.name ?: ""}」？设备状态快照记录会保留。") }
        )
    }

    // ===== 快照详情弹窗 =====
    val record = viewingSnapshot
    // The full note is shown in a scrollable area 420 dp high, so long snapshot texts stay inside
    // the dialog.
    if (record != null) {
        AlertDialog(
            onDismissRequest = { viewingSnapshot = null },
            confirmButton = { TextButton(onClick = { viewingSnapshot = null }) { Text("关闭") } },
            title = { Text("状态快照") },
            text = {
                Column(Modifier.height(420.dp).verticalScroll(rememberScrollState())) {
                    Text(record.textNote ?: "", fontSize = 13.sp)
                }
            }
        )
    }
}

/**
 * Label and value in one row: the label has a fixed width of 110 dp, so values line up, and the
 * value takes the remaining width and wraps.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, modifier = Modifier.width(110.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(value, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
    }
}

/**
 * Non-positive times print as "--"; any other value is printed as month-day and time of day with
 * no year, in the device's default locale and time zone.
 */
private fun formatTime(ms: Long): String {
    // For example, 0 gives "--", while a positive epoch-millisecond value gives something like
    // "03-14 09:26:53".
    if (ms <= 0) return "--"
    // A new SimpleDateFormat is created on every call, so callers share no formatter state.
    return SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(ms))
}

/** 快照记录属于该设备：按 meta JSON 里的 deviceId 或 sn（忽略大小写）匹配；meta 缺失或解析失败时不匹配。 */
private fun matchesDevice(record: Record, device: Device): Boolean {
    val meta = record.meta ?: return false
    return try {
        val obj = JSONObject(meta)
        // A missing deviceId reads as -1 and a missing sn as an empty string, so each key is
        // checked on its own.
        val id = obj.optLong("deviceId", -1L)
        val sn = obj.optString("sn", "")
        // Either key is enough: meta {"deviceId":7} matches device id 7 even if the SNs differ,
        // and sn "abc123" matches device SN "ABC123".
        id == device.id || sn.equals(device.sn, ignoreCase = true)
    } catch (e: Exception) {
        // Malformed meta JSON makes JSONObject throw; the catch turns that into false, so such a
        // record is simply left out of the snapshot list.
        false
    }
}
