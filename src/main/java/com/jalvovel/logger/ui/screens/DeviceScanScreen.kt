/*
 * Runs a Bluetooth LE scan through GdstScanner and merges every reported item into one list keyed
 * by status.sn, with a map of when each SN was last reported. While a scan runs, a coroutine ticks
 * once per second. Each tick refreshes the elapsed-time tip, re-sorts the list and notices when
 * the scanner has stopped by itself. Stopping the scan and leaving the screen both cancel that
 * coroutine and the scanner. The visible list is taken from the merged list through the sleeping
 * filter and the SN/model search. Tapping a card opens a bottom sheet of status fields, and export
 * builds the CSV text before the file picker opens, then writes it once a file is chosen.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.gdst.GdstScanItem
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.util.NodeScanCsv
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设备扫描：BLE 扫描附近节点设备，按 SN 合并同一设备；支持筛选、查看详情与导出 CSV。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceScanScreen(onBack: () -> Unit) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scanner = remember { GdstScanner(context) }
    // Holds at most one entry per SN, because the scan callback replaces a matching entry instead
    // of adding another; a new scan adds to this list rather than clearing it.
    val devices = remember { mutableStateOf<List<GdstScanItem>>(emptyList()) }
    // Maps each SN to the wall-clock millis of its latest report; it feeds the "seconds ago" text
    // and the CSV, and the clear button empties it together with devices.
    val lastSeen = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val scanning = remember { mutableStateOf(false) }
    val tip = remember { mutableStateOf("点击下方按钮扫描附近节点设备") }
    val awakeOnly = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf<GdstScanItem?>(null) }
    // A value of 0 means no scan start is recorded; elapsedText prints 00:00 for it.
    val scanStartedAt = remember { mutableStateOf(0L) }
    // The shared clock for elapsed and "seconds ago" texts; only start, the tick loop, stop and
    // clear set it, so shown ages advance once per second while scanning and freeze otherwise.
    val nowTick = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keeps the running tick loop so a restart, a stop or disposal can cancel it.
    val tickJob = remember { mutableStateOf<Job?>(null) }
    // The CSV text and device count are captured when export is pressed, because the picker result
    // arrives later and the list may change meanwhile.
    val pendingCsv = remember { mutableStateOf("") }
    val pendingCount = remember { mutableStateOf(0) }

    // A null uri (picker cancelled) writes nothing and shows no toast.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        if (uri != null) {
            // Any exception while opening or writing the stream is shown as a long toast with its
            // message.
            try {
                context.contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(pendingCsv.value.toByteArray(Charsets.UTF_8))
                }
                Toast.makeText(context, "已导出 ${pendingCount.value} 台设备", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Checks permissions, then adapter state; either early return only sets the tip and leaves
    // scanning false.
    fun runScan() {
        if (!RtkPermissions.hasPermissions(context)) {
            tip.value = "缺少蓝牙权限"
            return
        }
        if (!scanner.isBleAvailable() || !scanner.isBluetoothEnabled()) {
            tip.value = "蓝牙不可用，请先开启蓝牙"
            return
        }
        // Ends any earlier scan before a new one starts.
        scanner.stopScan()
        detail.value = null
        scanStartedAt.value = System.currentTimeMillis()
        nowTick.value = scanStartedAt.value
        scanning.value = true
        // The count includes devices kept from earlier scans, since the list is not cleared here.
        tip.value = "扫描中… 已发现 ${devices.value.size} 台 · 已扫描 00:00（点按钮停止）"

        // Merge by SN, e.g. list [A, B] plus a new report for A gives [A', B] with A' in A's old
        // slot, while a report for unknown C gives [A, B, C].
        scanner.scan({ item ->
            val sn = item.status.sn
            val next = devices.value.toMutableList()
            val i = next.indexOfFirst { it.status.sn == sn }
            if (i >= 0) next[i] = item else next.add(item)
            devices.value = next
            // Adding a pair builds a new map, so assigning it triggers recomposition.
            lastSeen.value = lastSeen.value + (sn to System.currentTimeMillis())
        }, 0L)

        // Checked right after starting, so a failure to start shows its error and no tick loop is
        // launched.
        if (scanner.lastError.isNotEmpty()) {
            scanning.value = false
            tip.value = scanner.lastError
            return
        }

        tickJob.value?.cancel()
        tickJob.value = scope.launch {
            while (isActive && scanning.value) {
                delay(1000)
                // Scanning may have been turned off during the one-second delay, so it is checked
                // again before any state is written.
                if (!scanning.value) break
                // The scanner stopped without stopScan being called; the found devices are kept
                // and the tip falls back to a generic reason when lastError is blank.
                if (!scanner.isScanning) {
                    scanning.value = false
                    tickJob.value = null
                    nowTick.value = System.currentTimeMillis()
                    devices.value = sortedDevices(devices.value)
                    tip.value = "扫描已中断（${scanner.lastError.ifBlank { "蓝牙关闭或扫描失败" }}），已保留 ${devices.value.size} 台"
                    break
                }
                nowTick.value = System.currentTimeMillis()
                devices.value = sortedDevices(devices.value)
                // For example, 75.4 s after the start the integer seconds are 75 and the tip reads
                // 01:15.
                tip.value =
                    "扫描中… 已发现 ${devices.value.size} 台 · 已扫描 ${elapsedText(scanStartedAt, nowTick)}（点按钮停止）"
            }
        }
    }

    // The loop is cancelled before the state is updated so a pending tick cannot overwrite the
    // stopped tip.
    fun stopScan() {
        tickJob.value?.cancel()
        tickJob.value = null
        scanner.stopScan()
        scanning.value = false
        nowTick.value = System.currentTimeMillis()
        devices.value = sortedDevices(devices.value)
        tip.value = if (devices.value.isEmpty()) {
            "未发现设备，请确认设备已开机"
        } else {
            "已停止 · ${devices.value.size} 台（非休眠优先，RSSI 降序）"
        }
    }

    // all() is true for an empty result map as well; runScan then re-checks permissions itself.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.all { it }) runScan() else tip.value = "未授予蓝牙权限"
    }

    // Keyed on Unit so it is set up once; on leaving composition it stops the loop and the scanner
    // so scanning does not outlive the screen.
    DisposableEffect(Unit) {
        onDispose {
            tickJob.value?.cancel()
            scanner.stopScan()
        }
    }

    // nowTick is a key so the list is rebuilt each tick. Only workState exactly "SLEEPING" is
    // hidden, and the search matches SN or model ignoring case; a blank query keeps all.
    val displayed = remember(devices.value, awakeOnly.value, query.value, nowTick.value) {
        devices.value
            .filter { !awakeOnly.value || it.status.workState != "SLEEPING" }
            .filter {
                if (query.value.isBlank()) true
                else it.status.sn.contains(query.value, true) ||
                    it.status.model.contains(query.value, true)
            }
            .let { sortedDevices(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设备扫描") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(12.dp),
        ) {
            Text(tip.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One button starts or stops the scan, and asks for permissions first when they
                // are missing.
                Button(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (scanning.value) {
                            stopScan()
                        } else if (RtkPermissions.hasPermissions(context)) {
                            runScan()
                        } else {
                            permissionLauncher.launch(RtkPermissions.requiredPermissions())
                        }
                    },
                ) {
                    Text(if (scanning.value) "停止" else "扫描")
                }
                // Clearing does not stop a running scan; later reports fill the list again.
                OutlinedButton(onClick = {
                    devices.value = emptyList()
                    lastSeen.value = emptyMap()
                    scanStartedAt.value = 0L
                    nowTick.value = System.currentTimeMillis()
                    tip.value = "已清空，可重新扫描"
                }) { Text("清空") }
                // Exports the full merged list, not the filtered one. The file name uses local
                // time to the minute, with Locale.US keeping the digits ASCII.
                OutlinedButton(
                    enabled = devices.value.isNotEmpty(),
                    onClick = {
                        if (devices.value.isEmpty()) {
                            Toast.makeText(context, "暂无设备可导出", Toast.LENGTH_SHORT).show()
                            return@OutlinedButton
                        }
                        pendingCsv.value = NodeScanCsv.build(devices.value, lastSeen.value)
                        pendingCount.value = devices.value.size
                        val name = "节点设备扫描_${
                            SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
                        }.csv"
                        exportLauncher.launch(name)
                    },
                ) { Text("导出") }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索 SN / 型号") },
                singleLine = true,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = awakeOnly.value,
                    onClick = { awakeOnly.value = !awakeOnly.value },
                    label = { Text("仅唤醒") },
                )
                Spacer(Modifier.width(12.dp))
                Text("共 ${displayed.size} 台", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            if (displayed.isEmpty()) {
                Box(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (devices.value.isEmpty()) "暂无设备" else "没有符合筛选条件的设备",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                    )
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // SN works as a stable key because the merge keeps SNs unique.
                    items(displayed, key = { it.status.sn }) { item ->
                        val seenAt = lastSeen.value[item.status.sn]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { detail.value = item },
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text("${item.status.sn} · ${item.status.model}", fontWeight = FontWeight.Bold)
                                Text(
                                    "${GdstStatus.workStateLabel(item.status.workState)} · RSSI ${item.rssi} dBm" +
                                        (if (seenAt != null) " · ${((nowTick.value - seenAt) / 1000).coerceAtLeast(0)} 秒前" else ""),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Copied to a local so it can be smart-cast; the sheet shows the item as clicked, since later
    // reports replace list entries but not this reference.
    val d = detail.value
    if (d != null) {
        ModalBottomSheet(onDismissRequest = { detail.value = null }) {
            Column(Modifier.padding(20.dp).fillMaxWidth()) {
                Text("${d.status.sn} · ${d.status.model}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "${GdstStatus.workStateLabel(d.status.workState)} · RSSI ${d.rssi} dBm",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                DetailRow("电池", "${d.status.batteryModel} · 电量 ${d.status.batteryPercent}% · ${d.status.batteryVoltage}V")
                DetailRow("温度", "${d.status.temperature} °C")
                DetailRow("倾斜", "${d.status.tiltDeg} °")
                DetailRow("固件", d.status.firmware.ifBlank { "—" })
                DetailRow("SD 版本", d.status.sdVersion.ifBlank { "—" })
                // A non-positive interval is shown as a dash.
                DetailRow("采样间隔", if (d.status.samplingIntervalMs > 0) "${d.status.samplingIntervalMs} ms" else "—")
                DetailRow("通道/增益", "${d.status.channels} 通道 · ${d.status.gainDb} dB")
                DetailRow("AD 型号", d.status.adModel.ifBlank { "—" })
                DetailRow("工程号", d.status.projectId.toString())
                DetailRow("桩号/点号", "${d.status.line} / ${d.status.point}")
                // Optional text blocks get a row only when they are non-blank.
                if (d.status.gnssText.isNotBlank()) DetailRow("GNSS", d.status.gnssText)
                if (d.status.storageText.isNotBlank()) DetailRow("存储", d.status.storageText)
                if (d.status.extraText.isNotBlank()) DetailRow("其它", d.status.extraText)
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { detail.value = null },
                        modifier = Modifier.weight(1f),
                    ) { Text("关闭") }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

// Non-sleeping devices first, then by RSSI descending.
private fun sortedDevices(list: List<GdstScanItem>): List<GdstScanItem> {
    // false sorts before true, so non-sleeping items come first; the sort is stable, so items with
    // equal RSSI keep their order, e.g. [sleeping -40, awake -80, awake -50] becomes [awake -50,
    // awake -80, sleeping -40].
    return list.sortedWith(
        compareBy<GdstScanItem> { it.status.workState == "SLEEPING" }
            .thenByDescending { it.rssi },
    )
}

/**
 * Minutes do not roll into hours, e.g. 3725 s gives 62:05; a negative difference is clamped to
 * 00:00.
 */
private fun elapsedText(startedAt: MutableState<Long>, nowTick: MutableState<Long>): String {
    if (startedAt.value <= 0L) return "00:00"
    val sec = ((nowTick.value - startedAt.value) / 1000).coerceAtLeast(0)
    val m = sec / 60
    val s = sec % 60
    return String.format(Locale.US, "%02d:%02d", m, s)
}

@Composable
private fun DetailRow(label: String, value: String) {
    // The label column has a fixed 84 dp width so the values line up across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            modifier = Modifier.width(84.dp),
        )
        Text(value, fontSize = 13.sp)
    }
}
