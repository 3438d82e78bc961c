/*
 * Shows a dialog that collects a device SN, an optional name and a model, either typed by hand or
 * filled in by tapping a device found by a Bluetooth LE scan, and passes them to onConfirm.
 * Compose state variables hold the form fields, the scanning flag, the candidate list, the error
 * text and the scan timer. The scan callback, the timer coroutine and the buttons all write to
 * that state, and recomposition redraws the dialog. A permission request result re-enters the same
 * startScan, and the scanner is stopped on manual stop, on confirm and when the dialog leaves
 * composition.
 */
package com.jalvovel.logger.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.gdst.GdstAdvDecoder
import com.jalvovel.logger.gdst.GdstScanItem
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.ui.theme.AppColor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * "添加设备"对话框。
 *
 * - SN 输入：用户手动键入 / BLE 扫描后点选自动填入
 * - 扫描：调用 [GdstScanner] 扫描 10 秒，列出最多 6 个候选设备
 */
@Composable
fun AddDeviceDialog(
    onDismiss: () -> Unit,
    onConfirm: (sn: String, name: String, model: String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one scanner per dialog across recompositions, so the stopScan calls in the
    // stop button, confirm and dispose reach the same object that started the scan.
    val scanner = remember { GdstScanner(ctx) }

    var sn by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    // Kept sorted by rssi, strongest first, by the onFound callback; the list itself is not
    // capped, only its first six entries are drawn.
    var candidates by remember { mutableStateOf<List<GdstScanItem>>(emptyList()) }
    // An empty string means no error; editing the SN, tapping a candidate or passing the checks in
    // startScan clears it.
    var errorMsg by remember { mutableStateOf("") }
    // Holds the coroutine that ends the current scan, so the stop button and a later scan can
    // cancel it.
    var scanTimer by remember { mutableStateOf<Job?>(null) }

    // Checks run in the order permission, BLE support, Bluetooth enabled; the first failure sets
    // its message and returns without touching candidates or scanning, so a previous list stays on
    // screen.
    fun startScan() {
        if (!RtkPermissions.hasPermissions(ctx)) {
            errorMsg = "缺少蓝牙权限，无法扫描设备"
            return
        }
        if (!scanner.isBleAvailable()) {
            errorMsg = "本机不支持低功耗蓝牙"
            return
        }
        if (!scanner.isBluetoothEnabled()) {
            errorMsg = "蓝牙未开启，请先开启蓝牙"
            return
        }
        errorMsg = ""
        // The list is emptied before scanning so devices from an earlier scan do not mix with this
        // one.
        candidates = emptyList()
        scanning = true
        scanner.scan(onFound = { item ->
            // 按 SN 去重（同 SN 替换为最新结果），再排序
            val list = candidates.toMutableList()
            val index = list.indexOfFirst { it.status.sn == item.status.sn }
            if (index >= 0) list[index] = item else list.add(item)
            candidates = list.sortedByDescending { it.rssi }
        }, durationMs = 10_000L)
        // Waits 300 ms past the 10 000 ms scan timeout so that late results still land before
        // scanning is cleared. The "nothing found" message is shown only after this full window.
        // An earlier scan's timer is cancelled, so it cannot end this scan early.
        scanTimer?.cancel()
        scanTimer = scope.launch {
            delay(10_300L)
            scanning = false
            scanner.stopScan()
            // Candidates read here include every result the callback delivered during the whole
            // window.
            if (candidates.isEmpty()) {
                errorMsg = "未发现采集设备，请确认设备已开机且在附近"
            }
        }
    }

    // The scan starts only if every requested permission was granted; an empty result map also
    // passes all(), and startScan then rechecks permissions itself.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (results.values.all { it }) startScan()
        else errorMsg = "未授予蓝牙权限，无法扫描设备"
    }

    // Keyed on Unit, so it is set up once and stops any running scan when the dialog leaves
    // composition, for example when dismissed mid-scan.
    DisposableEffect(Unit) { onDispose { scanner.stopScan() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加设备") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit uppercases with the root locale so case mapping does not vary by
                // device language, removes spaces and keeps at most 24 characters; "ab 12 cd"
                // becomes "AB12CD". Validity is judged later by normalizeSn.
                OutlinedTextField(
                    value = sn,
                    onValueChange = { sn = it.uppercase(Locale.ROOT).replace(" ", "").take(24); errorMsg = "" },
                    label = { Text("设备 SN（1~16 位十六进制）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("设备名称（可空）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // model is set only by tapping a candidate; typing an SN by hand leaves it
                // unchanged.
                if (model.isNotEmpty()) {
                    Text("型号：$model", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = {
                        if (scanning) {
                            // The timer is cancelled first so it cannot later show the "nothing
                            // found" message after a manual stop.
                            scanTimer?.cancel(); scanner.stopScan(); scanning = false
                        } else if (RtkPermissions.hasPermissions(ctx)) {
                            startScan()
                        } else {
                            // When the user answers, the launcher callback above decides whether
                            // startScan runs.
                            permLauncher.launch(RtkPermissions.requiredPermissions())
                        }
                    }) { Text(if (scanning) "停止扫描" else "扫描设备") }
                    if (scanning) Spacer(Modifier.width(4.dp))
                    if (scanning) {
                        Text("扫描中…", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                if (candidates.isNotEmpty()) {
                    Text("点选设备自动填入 SN：", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    candidates.take(6).forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    sn = item.status.sn
                                    model = item.status.model
                                    // A name the user already typed is kept. With model "X1" and
                                    // SN "00A1B2C3" the name becomes "X1 · B2C3"; with no model it
                                    // becomes "设备 B2C3".
                                    if (name.isBlank()) {
                                        name = if (item.status.model.isNotEmpty()) "${item.status.model} · ${item.status.sn.takeLast(4)}" else "设备 ${item.status.sn.takeLast(4)}"
                                    }
                                    errorMsg = ""
                                }
                                .padding(horizontal = 6.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("${item.status.sn} · ${item.status.model}",
                                    fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                                Text("${GdstStatus.workStateLabel(item.status.workState)} · ${item.status.batteryPercent}%",
                                    fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // The signal strength shown here is the same value the list is sorted
                            // by.
                            Text("${item.rssi} dBm",
                                fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                if (errorMsg.isNotEmpty()) {
                    Text(errorMsg, fontSize = 11.sp, color = AppColor.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = GdstAdvDecoder.normalizeSn(sn).isNotEmpty(),
                onClick = {
                    val normalized = GdstAdvDecoder.normalizeSn(sn)
                    if (normalized.isEmpty()) {
                        // The click handler repeats the enabled check against the SN as it is at
                        // click time.
                        errorMsg = "请输入 1~16 位十六进制 SN"
                    } else {
                        // Any running scan is stopped before the caller gets the normalized SN,
                        // not the raw field text, along with name and model.
                        scanner.stopScan()
                        onConfirm(normalized, name, model)
                    }
                },
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
