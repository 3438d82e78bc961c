/*
 * Lets the user add a device to a station by filling in SN, model and name, either by typing, by
 * scanning a QR code, or by picking a nearby device found over BLE. The scan button checks
 * permissions and either requests them or calls startScan. startScan streams results into the
 * candidate list and starts a coroutine timer that later ends the scan. While showQr is set, the
 * scanner view replaces the whole form; the remembered field values survive the switch. Submitting
 * normalizes the SN, stops scanning and hands the values to viewModel.addDevice, whose callback
 * either shows a toast and goes back or shows an error.
 */
package com.jalvovel.logger.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.gdst.GdstAdvDecoder
import com.jalvovel.logger.gdst.GdstScanItem
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.ui.components.BarcodeScannerSection
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.viewmodel.MainViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 添加设备界面
 * 支持二维码扫描、附近设备扫描和手动输入SN
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDeviceScreen(
    stationId: Long,
    viewModel: MainViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one scanner serves the whole screen; the DisposableEffect below ties its
    // cleanup to this instance.
    val scanner = remember { GdstScanner(context) }

    var sn by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    var candidates by remember { mutableStateOf<List<GdstScanItem>>(emptyList()) }
    var showQr by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // Holds the job that ends the current scan, so a manual stop or a new scan can cancel it
    // before it clears scanning or posts the empty-result message.
    var scanTimer by remember { mutableStateOf<Job?>(null) }

    fun startScan() {
        // Permission is checked first, then Bluetooth state; on either failure only errorMsg
        // changes and scanning stays false.
        if (!RtkPermissions.hasPermissions(context)) { errorMsg = "缺少蓝牙权限，无法扫描设备"; return }
        if (!scanner.isBleAvailable() || !scanner.isBluetoothEnabled()) { errorMsg = "蓝牙不可用，请先开启蓝牙"; return }
        errorMsg = ""
        candidates = emptyList()
        scanning = true
        // Results are merged by SN: a repeat advert replaces its entry and a new SN is appended,
        // then the list is sorted strongest first. For example, A at -70 and B at -60, then A
        // again at -50, gives A(-50), B(-60). The callback reads candidates each time, so it
        // always builds on the latest list.
        scanner.scan({ item ->
            val merged = candidates.toMutableList()
            val idx = merged.indexOfFirst { it.status.sn == item.status.sn }
            if (idx >= 0) merged[idx] = item else merged.add(item)
            candidates = merged.sortedByDescending { it.rssi }
        }, 12_000L)
        // 扫描结束后稍等再收尾，确保最后的结果已到达；先取消上一次扫描的计时
        scanTimer?.cancel()
        // The timer runs 300 ms longer than the 12 000 ms scan. rememberCoroutineScope is
        // cancelled when the screen leaves composition, which also drops this job.
        scanTimer = scope.launch {
            delay(12_300)
            scanning = false
            scanner.stopScan()
            // The not-found message appears only when the timer ran to the end with no candidates.
            if (candidates.isEmpty()) errorMsg = "未发现采集设备，请确认设备已开机且在附近"
        }
    }

    fun applySn(raw: String) {
        // When normalization yields nothing, the current SN is left as it was and only the error
        // is shown.
        val n = GdstAdvDecoder.normalizeSn(raw)
        if (n.isEmpty()) {
            errorMsg = "二维码中未找到有效 SN"
            return
        }
        sn = n
        // A name the user already typed is kept. Otherwise the name takes the last four SN
        // characters, for example model "X" and SN ending "C3D4" gives "X · C3D4". takeLast
        // returns the whole SN when it is shorter than four characters.
        if (name.isBlank()) {
            name = if (model.isNotBlank()) "$model · ${n.takeLast(4)}" else "设备 ${n.takeLast(4)}"
        }
        errorMsg = ""
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.all { it }
        if (granted) {
            startScan()
        } else {
            errorMsg = "未授予蓝牙权限"
        }
    }

    // Runs once per entry into composition; whatever ScannerDisposable returns is what runs when
    // the screen is disposed.
    DisposableEffect(Unit) {
        ScannerDisposable(scanner)
    }

    // 二维码扫描全屏
    if (showQr) {
        Box(Modifier.fillMaxSize()) {
            // Only the first code is used; a leading "SN:" prefix, in any letter case, is removed
            // before normalization. With no codes the raw value is empty, so applySn reports an
            // error.
            BarcodeScannerSection(
                onCodesScanned = { codes ->
                    showQr = false
                    val raw = codes.firstOrNull().orEmpty().trim()
                    applySn(if (raw.startsWith("SN:", ignoreCase = true)) raw.substring(3).trim() else raw)
                },
                onClose = { showQr = false }
            )
        }
        // The early return skips composing the form while the camera view is shown.
        return
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("添加设备") },
            navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
        )

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = sn,
                onValueChange = { sn = it.uppercase().replace(" ", "").take(24); errorMsg = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("SN") },
                singleLine = true
            )
            OutlinedTextField(
                value = model,
                onValueChange = { model = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("型号") },
                singleLine = true
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("名称") },
                singleLine = true
            )

            // 按钮行
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { showQr = true }, modifier = Modifier.weight(1f)) { Text("📷 二维码扫描") }
                OutlinedButton(
                    onClick = {
                        if (scanning) {
                            // Cancelling the timer first keeps it from later posting the not-found
                            // message after a manual stop.
                            scanTimer?.cancel()
                            scanner.stopScan()
                            scanning = false
                        } else {
                            // With permission already held the scan starts directly; otherwise the
                            // launcher callback starts it once permission is granted.
                            if (RtkPermissions.hasPermissions(context)) {
                                startScan()
                            } else permissionLauncher.launch(RtkPermissions.requiredPermissions())
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(if (scanning) "停止扫描" else "📡 扫描附近")
                }
            }

            if (scanning) Text("扫描中…点选下方设备自动填入", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

            // 扫描候选列表
            candidates.forEach { item ->
                Card(modifier = Modifier.fillMaxWidth().clickable {
                    // Picking a candidate overwrites all three fields, unlike applySn, which keeps
                    // a name the user typed.
                    sn = GdstAdvDecoder.normalizeSn(item.status.sn)
                    // The model 未知型号 is treated as no model, so the name falls back to the generic
                    // "设备" form.
                    model = if (item.status.model == "未知型号") "" else item.status.model
                    // Uses the normalized SN assigned just above, not the raw advertised value.
                    name = if (model.isNotBlank()) "$model · ${sn.takeLast(4)}" else "设备 ${sn.takeLast(4)}"
                    errorMsg = ""
                }) {
                    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Column(Modifier.weight(1f)) {
                            Text("${item.status.sn} · ${item.status.model}", fontWeight = FontWeight.Medium)
                            Text("${GdstStatus.workStateLabel(item.status.workState)} · 电量 ${item.status.batteryPercent}% · ${item.rssi} dBm", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text("使用", color = AppColor.primary)
                    }
                }
            }

            if (errorMsg.isNotEmpty()) {
                Text(errorMsg, fontSize = 12.sp, color = AppColor.error)
            }

            // Recomputed on every recomposition; the checks inside onClick repeat this condition
            // as a guard.
            val canSubmit = !adding && GdstAdvDecoder.normalizeSn(sn).isNotEmpty()
            // While adding is set, repeated taps return early. Scanning is stopped before the
            // request, and the callback clears adding whatever the result.
            Button(
                onClick = {
                    val normalized = GdstAdvDecoder.normalizeSn(sn)
                    if (normalized.isEmpty()) {
                        errorMsg = "请输入 1~16 位十六进制 SN"
                        return@Button
                    }
                    if (adding) return@Button
                    adding = true
                    scanner.stopScan()
                    viewModel.addDevice(stationId, normalized, name, model) { ok ->
                        adding = false
                        if (ok) {
                            Toast.makeText(context, "已添加设备 $normalized", Toast.LENGTH_SHORT).show()
                            onBack()
                        } else {
                            // On failure the user stays on the screen with the entered values
                            // still in place.
                            errorMsg = "添加失败：设备已存在或 SN 无效"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit
            ) {
                Text(if (adding) "添加中…" else "添加")
            }
        }
    }
}
