package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.gdst.GdstScanItem
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.viewmodel.DeviceCheckStation
import com.jalvovel.logger.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Station check helpers: handling incoming scan results, starting and stopping scanning,
// exporting the check report and loading the changes for a project.
private fun handleScanItem(
    searchable: List<DeviceCheckStation>,
    scope: CoroutineScope,
    unregistered: androidx.compose.runtime.MutableState<Int>,
    session: androidx.compose.runtime.MutableState<CheckSession?>,
    viewModel: MainViewModel,
    context: Context,
    scanTip: androidx.compose.runtime.MutableState<String>,
    allStations: androidx.compose.runtime.MutableState<List<DeviceCheckStation>>,
    item: GdstScanItem
) {
    // Uppercasing with Locale.US keeps the mapping the same on every device locale, so an SN
    // normalizes identically everywhere.
    val sn = item.status.sn.trim().uppercase(Locale.US)
    if (sn.isEmpty()) return
    // An unmatched SN counts as unregistered even without an active session, and each repeated
    // scan of it counts again.
    val station = searchable.firstOrNull { sn in it.sns } ?: run {
        unregistered.value++
        return
    }
    val currentSession = session.value ?: return
    // Only the first hit per station is recorded; later hits for an already found station are
    // ignored.
    if (station.stationId in currentSession.found) return
    val deviceHit = station.devices.firstOrNull { it.sn == sn }
    // The hit time is taken at detection, before the coroutine runs, so slow record creation does
    // not shift it.
    val hitAt = System.currentTimeMillis()
    scope.launch {
        // If the SN matched the station but no listed device, the station's own device id and name
        // are used.
        val did = deviceHit?.deviceId ?: station.deviceId
        val dname = deviceHit?.deviceName ?: station.deviceName
        val recordId = viewModel.createStationCheckSnapshotRecord(
            station.stationId,
            did,
            dname,
            item.status,
            hitAt,
            currentSession.startedAt
        )
        // On failure the session is left unchanged, so a later hit for this station can try again.
        if (recordId == null) {
            setTip(scanTip, context.getString(R.string.station_check_snapshot_failed, station.name))
            return@launch
        }
        // The session is re-read after the suspending call because it may have been cleared or
        // updated meanwhile.
        val latest = session.value ?: return@launch
        if (station.stationId in latest.found) return@launch
        // A new map and a copied session replace the state instead of mutating it, so the change
        // is observed.
        val newFound = latest.found.toMutableMap().apply {
            put(station.stationId, CheckFound(
                recordId = recordId, sn = sn, hitAt = hitAt,
                workState = item.status.workState, rssi = item.rssi,
                statusJson = item.status.toJson(),
                deviceId = did, deviceName = dname
            ))
        }
        val newSession = latest.copy(found = newFound, lastHitAt = hitAt)
        setSession(session, newSession)
        saveSession(context, newSession)
        val updated = getAllStations(allStations).map {
            if (it.stationId == station.stationId)
                it.copy(recordCount = it.recordCount + 1, lastRecordAt = hitAt)
            else it
        }
        setAllStations(allStations, updated)
    }
}

private fun startScanNow(
    finished: Boolean,
    context: Context,
    searchable: List<DeviceCheckStation>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scanner: GdstScanner,
    scanTip: androidx.compose.runtime.MutableState<String>,
    permissionPendingStart: androidx.compose.runtime.MutableState<Boolean>,
    scanning: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope,
    unregistered: androidx.compose.runtime.MutableState<Int>,
    session: androidx.compose.runtime.MutableState<CheckSession?>,
    viewModel: MainViewModel,
    allStations: androidx.compose.runtime.MutableState<List<DeviceCheckStation>>
) {
    if (finished) {
        setTip(scanTip, context.getString(R.string.station_check_finished_banner)); return
    }
    if (searchable.isEmpty()) {
        setTip(scanTip, context.getString(R.string.station_check_empty)); return
    }
    // The pending flag lets scanning resume once permissions are granted; nothing starts on this
    // call.
    if (!RtkPermissions.hasPermissions(context)) {
        setPermissionPendingStart(permissionPendingStart, true)
        permissionLauncher.launch(RtkPermissions.requiredPermissions())
        return
    }
    if (!scanner.isBleAvailable()) {
        setTip(scanTip, "本机不支持低功耗蓝牙"); return
    }
    if (!scanner.isBluetoothEnabled()) {
        setTip(scanTip, "蓝牙未开启，请先开启蓝牙"); return
    }
    setTip(scanTip, "")
    setScanning(scanning, true)
    scanner.scan(
        onItem = { handleScanItem(searchable, scope, unregistered, session, viewModel, context, scanTip, allStations, it) },
        durationMs = 0
    )
    // Errors from starting the scan are checked right away, and the scanning flag is rolled back.
    if (scanner.lastError.isNotEmpty()) {
        // 扫描出错时恢复状态并提示错误
        setScanning(scanning, false)
        setTip(scanTip, scanner.lastError)
    }
}

private fun stopScan(scanner: GdstScanner, scanning: androidx.compose.runtime.MutableState<Boolean>) {
    scanner.stopScan()
    setScanning(scanning, false)
}

private fun exportReport(
    searchable: List<DeviceCheckStation>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    projectName: String,
    session: androidx.compose.runtime.MutableState<CheckSession?>,
    pendingCsv: androidx.compose.runtime.MutableState<String>,
    changes: Map<Long, List<Record>>
) {
    val currentSession = session.value ?: return
    val csv = CheckReportCsv.build(searchable, currentSession, changes)
    // The CSV is held until the launcher returns the chosen file.
    setPendingCsv(pendingCsv, csv)
    val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
    exportLauncher.launch("查台报告_${projectName}_$ts.csv")
}

// 按项目和查台开始时间查询变动记录，完成后回调
private fun loadChangesAnd(
    scope: CoroutineScope,
    session: androidx.compose.runtime.MutableState<CheckSession?>,
    viewModel: MainViewModel,
    projectId: Long,
    action: (Map<Long, List<Record>>) -> Unit
) {
    // Without a session the action is never called.
    val currentSession = session.value ?: return
    scope.launch {
        val changes = viewModel.getStationCheckChanges(
            projectId, currentSession.startedAt
        )
        action(changes)
    }
}
