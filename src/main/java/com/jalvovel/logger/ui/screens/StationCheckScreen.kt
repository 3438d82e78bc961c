/*
 * Runs a per-project station check: it lists the project's stations, scans for nearby devices, and
 * marks a station found when a scanned serial number matches one registered for it. Each match
 * creates a device snapshot record through MainViewModel and is added to a CheckSession. That
 * session lives in Compose state and is mirrored as JSON in SharedPreferences under one key per
 * project, so an interrupted check can be resumed. On entry the saved session is loaded and any
 * entry whose snapshot record is gone or belongs to another station is dropped. A partial,
 * unfinished run brings up a resume-or-new-run dialog. Finishing stamps finishedAt, which blocks
 * further scanning and enables CSV report export through the system document picker.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.StationTagRow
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
import org.json.JSONObject

/**
 * All sessions share one preferences file; each project gets its own key built from this prefix,
 * so projectId 42 is stored under "session_42".
 */
private const val CHECK_PREFS_NAME = "station_check"
private const val SESSION_KEY_PREFIX = "session_"

// 找到后的设备工作态：normal = 节点在采样/就绪/校时（视为正常）
internal val NORMAL_WORK_STATES = setOf("SAMPLING", "READY", "CLOCK_SYNC")
internal val GREEN_FOUND = Color(0xFF2E7D32)
internal val ORANGE_ABNORMAL = Color(0xFFE65100)
/**
 * linkedMapOf keeps insertion order, so summarizeChanges lists the known record types in exactly
 * this order, whatever order the records arrive in.
 */
private val CHANGE_TYPE_LABELS = linkedMapOf(
    "DEVICE_STATUS" to "设备快照",
    "PHOTO" to "照片",
    "VIDEO" to "视频",
    "AUDIO" to "录音",
    "NOTE" to "备注",
    "LOCATION" to "位置",
    "RTK_LOCATION" to "RTK",
    "SCAN" to "扫码"
)

/**
 * Returns null when nothing is stored for the project or the stored JSON cannot be parsed, and the
 * caller treats both cases as having no saved session. Fields absent from older or partial JSON
 * fall back to the defaults given to the opt* calls instead of failing.
 */
private fun loadSession(context: Context, projectId: Long): CheckSession? {
    val prefs = context.getSharedPreferences(CHECK_PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString("$SESSION_KEY_PREFIX$projectId", null) ?: return null
    return try {
        val o = JSONObject(raw)
        // A session saved with no "found" object is read as having found nothing, not as a parse
        // error.
        val foundObj = o.optJSONObject("found") ?: JSONObject()
        val found = linkedMapOf<Long, CheckFound>()
        foundObj.keys().forEach { k ->
            val sid = k.toLongOrNull() ?: return@forEach
            val f = foundObj.optJSONObject(k) ?: return@forEach
            // A missing workState becomes "UNKNOWN", which is not in NORMAL_WORK_STATES, so such
            // an entry is counted as abnormal on screen.
            found[sid] = CheckFound(
                recordId = f.optLong("recordId", 0),
                sn = f.optString("sn", ""),
                at = f.optLong("at", 0),
                workState = f.optString("workState", "UNKNOWN"),
                rssi = f.optInt("rssi", 0),
                statusJson = f.optString("statusJson", ""),
                deviceId = f.optLong("deviceId", 0),
                deviceName = f.optString("deviceName", "")
            )
        }
        // The stored projectId takes priority; the argument is used only if the JSON lacks that
        // field.
        CheckSession(
            projectId = o.optLong("projectId", projectId),
            startedAt = o.optLong("startedAt", 0),
            updatedAt = o.optLong("updatedAt", 0),
            found = found,
            finishedAt = o.optLong("finishedAt", 0)
        )
    } catch (e: Exception) {
        // Any exception, such as malformed JSON, is logged and turned into null, so a corrupt
        // entry looks the same as an absent one.
        Log.w("StationCheck", "恢复会话失败: ${e.message}")
        null
    }
}

/**
 * Serializes the whole session, including every found entry, and overwrites the project's key. It
 * is called after each new find, after self-healing, and when the check is finished.
 */
private fun saveSession(context: Context, session: CheckSession) {
    try {
        val o = JSONObject().apply {
            put("projectId", session.projectId)
            put("startedAt", session.startedAt)
            put("updatedAt", session.updatedAt)
            put("finishedAt", session.finishedAt)
            val foundObj = JSONObject()
            // Station ids become string keys here; loadSession reverses this with toLongOrNull.
            session.found.forEach { (sid, f) ->
                foundObj.put(sid.toString(), JSONObject().apply {
                    put("recordId", f.recordId)
                    put("sn", f.sn)
                    put("at", f.at)
                    put("workState", f.workState)
                    put("rssi", f.rssi)
                    put("statusJson", f.statusJson)
                    put("deviceId", f.deviceId)
                    put("deviceName", f.deviceName)
                })
            }
            put("found", foundObj)
        }
        // apply() writes asynchronously and does not report failure. Only exceptions thrown while
        // building the JSON reach the catch below.
        context.getSharedPreferences(CHECK_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("$SESSION_KEY_PREFIX${session.projectId}", o.toString()).apply()
    } catch (e: Exception) {
        Log.w("StationCheck", "保存会话失败: ${e.message}")
    }
}

/**
 * Removes only this project's key. Sessions of other projects in the same file are untouched.
 */
private fun clearSession(context: Context, projectId: Long) {
    context.getSharedPreferences(CHECK_PREFS_NAME, Context.MODE_PRIVATE)
        .edit().remove("$SESSION_KEY_PREFIX$projectId").apply()
}

/** 按记录类型汇总变动次数 */
internal fun summarizeChanges(records: List<Record>): String {
    // An empty list and a list whose counts all come out zero both produce the same dash
    // placeholder.
    if (records.isEmpty()) return "—"
    // Worked example: types [PHOTO, PHOTO, NOTE, X] count to {PHOTO=2, NOTE=1, X=1} and give
    // "照片×2; 备注×1; X×1", with known labels first in map order and unknown types last.
    val byType = records.groupingBy { it.type }.eachCount()
    val parts = mutableListOf<String>()
    CHANGE_TYPE_LABELS.forEach { (type, label) ->
        val n = byType[type] ?: 0
        if (n > 0) parts += "$label×$n"
    }
    // Types that have no label are still reported, using their raw type string, so no record is
    // silently left out of the summary.
    byType.forEach { (type, n) ->
        if (type !in CHANGE_TYPE_LABELS && n > 0) parts += "$type×$n"
    }
    return if (parts.isNotEmpty()) parts.joinToString("; ") else "—"
}

/**
 * Station check screen. State is held in remember'd MutableState objects and passed by reference
 * to the private helpers below, which update it from callbacks and coroutines. Loading and
 * self-healing happen in a LaunchedEffect keyed on projectId; scanning is started manually and is
 * stopped on ON_STOP, on dispose, on back and on restart.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationCheckScreen(
    projectId: Long,
    projectName: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onOpenStation: (stationId: Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single scanner instance survives recomposition; every path that leaves or resets the
    // screen calls stopScan on this same object.
    val scanner = remember { GdstScanner(context) }

    // Replaced wholesale by the initial load, by refreshStats and by each scan hit, which
    // recomputes the searchable list keyed on it.
    val allStations = remember { mutableStateOf<List<DeviceCheckStation>>(emptyList()) }
    val stationTags = remember { mutableStateOf<Map<Long, StationTagRow>>(emptyMap()) }
    // Stays null until the LaunchedEffect below assigns either the restored session or a fresh
    // one; helpers that need a session return early while it is null.
    val session = remember { mutableStateOf<CheckSession?>(null) }
    // 列表 Tab：0=已找到 / 1=未找到 / 2=全部
    val filterTab = remember { mutableStateOf(0) }
    val scanning = remember { mutableStateOf(false) }
    val tip = remember { mutableStateOf("") }
    val restoreBanner = remember { mutableStateOf("") }
    val unregisteredCount = remember { mutableStateOf(0) }
    // A plain set, not Compose state. It only de-duplicates serial numbers, while
    // unregisteredCount is the value the UI observes.
    val unregisteredSns = remember { mutableSetOf<String>() }
    // Holds the CSV text between exportReport and the document-picker result, because the launcher
    // callback only receives the chosen Uri.
    val pendingCsv = remember { mutableStateOf("") }

    // 权限授予后待开始扫描；permissionTick 在授权成功时递增以重新触发检查
    val permissionPendingStart = remember { mutableStateOf(false) }
    // Bumped after a successful permission grant so that the LaunchedEffect keyed on it runs
    // again, even if permissionPendingStart is already true.
    val permissionTick = remember { mutableStateOf(0) }

    // 断点续测 / 重新开始（弹窗）状态
    val pendingResumeSession = remember { mutableStateOf<CheckSession?>(null) }
    val showResumeDialog = remember { mutableStateOf(false) }
    val showNewRunConfirm = remember { mutableStateOf(false) }
    val showFinishDialog = remember { mutableStateOf(false) }
    val finishSummaryText = remember { mutableStateOf("") }
    // Filled when the finish dialog opens and reused by its confirm button, so the exported report
    // uses the same changes that the summary showed.
    val pendingFinishChanges = remember { mutableStateOf<Map<Long, List<Record>>>(emptyMap()) }
    val showRestartConfirm = remember { mutableStateOf(false) }
    // 弹窗统一为 modal：禁止返回键和点外部关闭
    val modalDialogProperties = remember { DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false) }

    // 搜索底是设备编号存在的台站
    val searchable = remember(allStations.value) { allStations.value.filter { it.sns.isNotEmpty() } }
    // Derived again on every recomposition from the current session; it is empty while the session
    // is still null.
    val foundMap = session.value?.found ?: emptyMap<Long, CheckFound>()

    // Tabs 0 and 1 split only stations that have serial numbers. Tab 2 shows every station,
    // including those that cannot be found by scanning.
    val visibleStations = when (filterTab.value) {
        0 -> searchable.filter { foundMap.containsKey(it.stationId) }
        1 -> searchable.filter { !foundMap.containsKey(it.stationId) }
        else -> allStations.value
    }

    // 统计：总数 / 已找到 / 异常
    val foundCount = session.value?.found?.size ?: 0
    // "Not found" is shown as totalCount - foundCount. With 10 searchable stations and 3 found,
    // the screen shows 7 not found.
    val totalCount = searchable.size
    // An entry counts as abnormal when its workState is outside NORMAL_WORK_STATES; for example,
    // "UNKNOWN" counts while "READY" does not.
    val abnormalCount = session.value?.found?.values?.count { it.workState !in NORMAL_WORK_STATES } ?: 0
    // A finishedAt of zero means the run is still open; any positive timestamp locks the run.
    val finished = (session.value?.finishedAt ?: 0L) > 0

    // ── 恢复会话（断点续测）与台站加载 ──
    LaunchedEffect(projectId) {
        // Stations and tags are loaded before the session, because the self-heal and resume
        // decisions below need the searchable count.
        allStations.value = viewModel.getDeviceCheckStations(projectId)
        stationTags.value = viewModel.getStationTags(projectId)
        val now = System.currentTimeMillis()
        // 可搜索（有设备编号）的台站数
        val searchCount = allStations.value.count { it.sns.isNotEmpty() }

        // 找不到锚点的自愈：用 session 里记录的 recordId 逐个查一次快照。
        // 快照不存在或已不对应该站 → 视为该站未找到，删除这个 found 条目。
        var sessionOrNull = loadSession(context, projectId)
        // Self-heal: each found entry is kept only if its recordId still resolves to a
        // DEVICE_STATUS record of the same station. For example, three entries where one record
        // has been deleted leave two entries.
        if (sessionOrNull != null && sessionOrNull.found.isNotEmpty()) {
            val keep = mutableMapOf<Long, CheckFound>()
            for ((stationId, rec) in sessionOrNull.found) {
                // One lookup per found entry, done one after another inside this effect.
                val r = viewModel.getDeviceSnapshotRecord(rec.recordId)
                // 锚点仍有效：快照存在且仍属该站。其他情况都视为该站未找到，不进 found。
                if (r != null && r.stationId == stationId && r.type == "DEVICE_STATUS") {
                    keep[stationId] = rec
                }
            }
            // Storage is written only when something was actually dropped, and updatedAt is moved
            // to now so the header shows when the cleanup happened.
            if (keep.size != sessionOrNull.found.size) {
                Log.d("StationCheck", "self-heal: drop ${sessionOrNull.found.size - keep.size} stale found")
                val cleaned = sessionOrNull.copy(updatedAt = now, found = keep)
                // found 清空后删会话文件，否则保存清理后的会话
                if (keep.isEmpty()) clearSession(context, projectId) else saveSession(context, cleaned)
                // Later decisions use the cleaned session, so dropped stations count as not found.
                sessionOrNull = cleaned
            }
        }
        val loaded = sessionOrNull

        restoreBanner.value = ""
        tip.value = ""
        // The dialog is offered only for a partial, open run. With 3 of 10 stations found and
        // finishedAt 0 it appears; with 10 of 10 found the session is adopted directly and the
        // restored banner is shown.
        if (loaded != null && loaded.found.isNotEmpty() && loaded.finishedAt == 0L && loaded.found.size < searchCount) {
            // 未完成的旧会话：先用空会话占位，弹窗让用户选择断点续测或新一轮
            pendingResumeSession.value = loaded
            // An empty placeholder session keeps the counters at zero and lets scan callbacks work
            // until the user chooses between resuming and starting a new run.
            session.value = CheckSession(projectId = projectId, startedAt = now, updatedAt = now)
            showResumeDialog.value = true
        } else {
            // 有 loaded → 采用恢复的 session；没 loaded → 设为新会话
            session.value = loaded ?: CheckSession(projectId = projectId, startedAt = now, updatedAt = now)
            // A finished run shows the finished banner, and the finished flag then disables search
            // and finish and enables export. An open run with finds shows a found/total banner.
            if (loaded != null && loaded.finishedAt > 0L) {
                restoreBanner.value = context.getString(R.string.station_check_finished_banner)
            } else if (loaded != null && loaded.found.isNotEmpty()) {
                restoreBanner.value = context.getString(R.string.station_check_restored, loaded.found.size, searchCount)
            }
        }

        // 不自动扫描。扫描由用户手动点击触发。
    }

    // ── 扫描：跟随 Activity 生命周期 ──
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered once and removed on dispose.
    DisposableEffect(lifecycleOwner) {
        var first = true
        // addObserver replays events up to the current state, so the first ON_RESUME arrives at
        // registration while the initial load is already running. Later ON_RESUME events only
        // reload record statistics and do not restart scanning.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) { scanner.stopScan(); scanning.value = false }
            // 首次 ON_RESUME 跳过（由页面初始化加载），之后回到前台只刷新统计
            if (e == Lifecycle.Event.ON_RESUME) { if (first) first = false else refreshStats(scope, allStations, viewModel) }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Leaving the screen stops the scanner, so no callback is left updating state after
        // disposal.
        onDispose { scanner.stopScan(); lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // ── 权限 ──
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        if (perms.values.all { it }) {
            // Scanning does not start here. The tick change re-runs the effect below, which checks
            // permissions again and calls startScanNow with current values.
            permissionTick.value = permissionTick.value + 1
        } else {
            permissionPendingStart.value = false
            tip.value = "未授予蓝牙权限，无法搜索设备"
        }
    }
    // Runs when either key changes; it acts only if a start was requested and permissions are now
    // held, and clears the request first so a later recomposition does not start scanning twice.
    LaunchedEffect(permissionPendingStart.value, permissionTick.value) {
        if (permissionPendingStart.value && RtkPermissions.hasPermissions(context)) {
            permissionPendingStart.value = false
            startScanNow(
                finished, context, searchable, permLauncher,
                scanner, tip, permissionPendingStart, scanning,
                scope, unregisteredCount, unregisteredSns, session, viewModel, allStations
            )
        }
    }

    // ── 导出报告（CSV） ──
    val createDocLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The report text is written as UTF-8 bytes, and use closes the stream even if the write
        // fails.
        try {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(pendingCsv.value.toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(
                context,
                context.getString(R.string.station_check_export_report_done),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                context,
                context.getString(R.string.station_check_export_failed, e.message ?: ""),
                Toast.LENGTH_LONG
            ).show()
        }
        // The buffered report is cleared after both success and failure; a cancelled picker
        // returns earlier and leaves it in place.
        pendingCsv.value = ""
    }
    // The layout has a weighted content column (header, counters, tabs, messages, list) above a
    // fixed bottom action bar.
    Column(modifier = Modifier.fillMaxSize()) {
        // ── 顶部栏：返回 + 标题 + 项目名 ──
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.station_check_title), fontWeight = FontWeight.Bold)
                    if (projectName.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = projectName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = { scanner.stopScan(); onBack() }) { Text("←") }
            }
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            // 会话开始 / 当前 时间（同一行，末端"重新开始"；onClick 打开确认弹窗）
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header uses the session's own timestamps. A session that has never been
                // updated shows its start time in both slots.
                session.value?.let { s ->
                    val sdf = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
                    val startText = sdf.format(Date(s.startedAt))
                    // updatedAt of zero falls back to startedAt.
                    val curText = sdf.format(Date(if (s.updatedAt > 0) s.updatedAt else s.startedAt))
                    Text(
                        text = stringResource(R.string.station_check_header_times, startText, curText),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f).padding(top = 4.dp, bottom = 6.dp)
                    )
                }
                // 有已找到台站时才允许重新开始
                if (foundCount > 0) {
                    // The button opens a confirmation dialog first; the reset itself happens only
                    // in that dialog's confirm handler.
                    TextButton(onClick = { showRestartConfirm.value = true }) {
                        Text(
                            stringResource(R.string.station_check_restart),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // 统计行：总数 / 已找到 / 未找到 / 异常
            Text(
                text = stringResource(
                    R.string.station_check_summary,
                    totalCount, foundCount, totalCount - foundCount, abnormalCount
                ),
                modifier = Modifier.padding(top = 6.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )

            // 列表 Tab：已找到 / 未找到 / 全部
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The chip counts match the statistics line: found, total minus found, and all
                // stations including those without serial numbers.
                FilterChip(
                    selected = filterTab.value == 0,
                    onClick = { filterTab.value = 0 },
                    label = { Text(stringResource(R.string.station_check_tab_found, foundCount), fontSize = 12.sp) }
                )
                FilterChip(
                    selected = filterTab.value == 1,
                    onClick = { filterTab.value = 1 },
                    label = { Text(stringResource(R.string.station_check_tab_not_found, totalCount - foundCount), fontSize = 12.sp) }
                )
                FilterChip(
                    selected = filterTab.value == 2,
                    onClick = { filterTab.value = 2 },
                    label = { Text(stringResource(R.string.station_check_tab_all, allStations.value.size), fontSize = 12.sp) }
                )
            }

            // Shows progress as found/total while the scanning flag is set; startScanNow clears
            // the flag again if the scanner reports an error.
            if (scanning.value) {
                Text(
                    stringResource(R.string.station_check_scanning, foundCount, totalCount),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            // 恢复横幅（纯文本，不可点击）
            if (restoreBanner.value.isNotEmpty()) {
                Text(
                    text = restoreBanner.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // 扫描提示（如权限未授予）
            if (tip.value.isNotEmpty()) {
                Text(
                    text = tip.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            Spacer(Modifier.height(6.dp))
            // An empty list gets a message in place of the LazyColumn, so the bottom bar keeps its
            // position.
            if (visibleStations.isEmpty()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        when {
                            // With no searchable stations, tabs 0 and 1 share one generic message,
                            // while tab 2 keeps its own because it can still list stations without
                            // serial numbers.
                            searchable.isEmpty() && filterTab.value != 2 -> stringResource(R.string.station_check_empty)
                            filterTab.value == 0 -> stringResource(R.string.station_check_empty_found)
                            filterTab.value == 1 -> stringResource(R.string.station_check_empty_not_found)
                            else -> stringResource(R.string.station_check_empty_all)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by stationId, so when a station moves from the not-found tab
                    // into the found tab its row state follows it instead of being tied to a
                    // position.
                    items(
                        visibleStations.size,
                        key = StationCheckItemKey({ it.stationId }, visibleStations),
                        contentType = StationCheckItemContentType(StationCheckNullContentType, visibleStations),
                        itemContent = stationCheckItemContent(visibleStations, session, stationTags, scanner, onOpenStation, scanning)
                    )
                    // 未登记设备数备注
                    if (unregisteredCount.value > 0) {
                        // Appended only after at least one distinct unmatched serial number has
                        // been seen in this screen instance.
                        item {
                            UnregisteredCountNote(unregisteredCount)(this)
                        }
                    }

                    // 末尾备注
                    item {
                        stationCheckFooterSpacer()
                    }
                }
            }
        }

        // ── 底部操作栏：开始搜索 + （结束检查 | 导出报告）──
        Surface(shadowElevation = 8.dp) {
            Column(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A single button toggles between starting and stopping a scan, based on the
                // scanning flag.
                Button(
                    onClick = {
                        if (scanning.value) {
                            stopScan(scanner, scanning)
                        } else {
                            startScanNow(
                                finished, context, searchable, permLauncher,
                                scanner, tip, permissionPendingStart, scanning,
                                scope, unregisteredCount, unregisteredSns, session, viewModel, allStations
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    // 未结束且有可搜索台站时可点
                    enabled = !finished && searchable.isNotEmpty(),
                    content = stationCheckButtonText(scanning)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Before the dialog opens, the changes since session start are loaded
                    // asynchronously; the dialog shows the counters plus summarizeChanges of all
                    // returned records.
                    Button(
                        onClick = {
                            if (foundCount == 0) {
                                tip.value = context.getString(R.string.station_check_nothing_found)
                            } else {
                                // Nothing happens if the session is null; otherwise the callback
                                // runs after the query completes.
                                loadChangesAnd(scope, session, viewModel, projectId) { changes ->
                                    pendingFinishChanges.value = changes
                                    val changeSummary = summarizeChanges(changes.values.flatten())
                                    finishSummaryText.value = context.getString(
                                        R.string.station_check_finish_confirm,
                                        totalCount, foundCount, totalCount - foundCount, abnormalCount, changeSummary
                                    )
                                    showFinishDialog.value = true
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !finished && searchable.isNotEmpty() && foundCount > 0
                    ) { stationCheckFinishLabel() }
                    // Export reloads the changes at click time, so a repeated export after
                    // finishing can include records added since.
                    Button(
                        onClick = {
                            loadChangesAnd(scope, session, viewModel, projectId) { changesMap ->
                                exportReport(searchable, createDocLauncher, projectName, session, pendingCsv, changesMap)
                            }
                        },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = finished
                    ) { stationCheckExportLabel() }
                }
            }
        }
    }

    // 断点续测弹窗：本地有已找到暂存、未结束且未全部找到时弹出
    //   - 新一轮 = 打开重新开始确认
    //   - 断点续测 = 恢复本地已找到的会话
    if (showResumeDialog.value && pendingResumeSession.value != null) {
        // Both buttons hide this dialog. Resume adopts the saved session, and New run hands over
        // to the confirmation dialog while keeping pendingResumeSession so Cancel can return here.
        val loadedSess = pendingResumeSession.value!!
        val ts = remember(loadedSess.updatedAt, loadedSess.startedAt) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            sdf.format(Date(if (loadedSess.updatedAt > 0) loadedSess.updatedAt else loadedSess.startedAt))
        }
        // Back and outside taps are blocked by the modal properties, so one of the two buttons
        // must be chosen.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { /* modal：必须选一项，不能点外面 */ },
            properties = modalDialogProperties,
            title = { stationCheckResumeTitle() },
            text = {
                Text(stringResource(
                    R.string.station_check_unfinished_content,
                    projectName, ts, loadedSess.found.size, searchable.size
                ))
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showResumeDialog.value = false
                    showNewRunConfirm.value = true
                }) { stationCheckNewRunLabel() }
            },
            confirmButton = {
                androidx.compose.material3.Button(onClick = {
                    // 断点续测：恢复会话并刷新统计
                    showResumeDialog.value = false
                    session.value = pendingResumeSession.value
                    restoreBanner.value = context.getString(R.string.station_check_restored, loadedSess.found.size, searchable.size)
                    pendingResumeSession.value = null
                    refreshStats(scope, allStations, viewModel)
                }) { stationCheckResumeLabel() }
            }
        )
    }

    // 确认弹窗：开始新一轮 —— 清本地会话并新建空会话（startedAt=updatedAt=now），
    // 清恢复横幅并刷新统计。
    if (showNewRunConfirm.value) {
        // Confirming drops the saved session and installs an empty one. Nothing is written to
        // storage until the first new find calls saveSession, so reopening before then also starts
        // fresh.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { /* modal */ },
            properties = modalDialogProperties,
            title = { stationCheckNewRunTitle() },
            text = { stationCheckNewRunText() },
            confirmButton = {
                androidx.compose.material3.Button(onClick = {
                    showNewRunConfirm.value = false
                    pendingResumeSession.value = null
                    clearSession(context, projectId)
                    // 新会话：全空 + started=updated=now
                    val now = System.currentTimeMillis()
                    session.value = CheckSession(projectId = projectId, startedAt = now, updatedAt = now)
                    restoreBanner.value = ""
                    tip.value = context.getString(R.string.station_check_new_run_done)
                    refreshStats(scope, allStations, viewModel)
                }) { stationCheckNewRunConfirmLabel() }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showNewRunConfirm.value = false
                    // 退回到恢复弹窗
                    if (pendingResumeSession.value != null) showResumeDialog.value = true
                }) { stationCheckCancelLabel() }
            }
        )
    }

    // 确认弹窗：结束检查。确认 → 写 finishedAt 并保存会话，随后自动导出报告。
    if (showFinishDialog.value) {
        // Confirming sets both updatedAt and finishedAt to now and saves immediately, so the
        // finished state survives reopening, then opens the export picker with the changes loaded
        // when the dialog appeared.
        AlertDialog(
            onDismissRequest = { /* modal：必须选择 */ },
            properties = modalDialogProperties,
            title = { stationCheckFinishTitle() },
            text = { Text(finishSummaryText.value) },
            confirmButton = {
                Button(onClick = {
                    showFinishDialog.value = false
                    val s = session.value ?: return@Button
                    val now = System.currentTimeMillis()
                    session.value = s.copy(updatedAt = now, finishedAt = now)
                    saveSession(context, session.value!!)
                    restoreBanner.value = context.getString(R.string.station_check_finished_banner)
                    // 结束检查后自动生成报告，弹出导出对话框由用户选路径
                    exportReport(
                        searchable,
                        createDocLauncher,
                        projectName,
                        session,
                        pendingCsv,
                        pendingFinishChanges.value
                    )
                }) { stationCheckFinishConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showFinishDialog.value = false }) { stationCheckCancelLabel() }
            }
        )
    }

    // 确认弹窗：重新开始 —— 停止扫描、清本地会话并新建空会话（startedAt=updatedAt=now）。
    if (showRestartConfirm.value) {
        // Stops scanning before discarding the run, then behaves like the new-run confirmation:
        // clears storage, installs an empty session and reloads stats.
        AlertDialog(
            onDismissRequest = { /* modal */ },
            properties = modalDialogProperties,
            title = { stationCheckRestartTitle() },
            text = { stationCheckRestartText() },
            confirmButton = {
                Button(onClick = {
                    showRestartConfirm.value = false
                    scanner.stopScan(); scanning.value = false
                    clearSession(context, projectId)
                    val now = System.currentTimeMillis()
                    session.value = CheckSession(projectId = projectId, startedAt = now, updatedAt = now)
                    restoreBanner.value = ""
                    tip.value = context.getString(R.string.station_check_restart_done)
                    refreshStats(scope, allStations, viewModel)
                }) { stationCheckRestartConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showRestartConfirm.value = false }) { stationCheckCancelLabel() }
            }
        )
    }

}

// Station check helpers: handling incoming scan results, starting and stopping scanning,
// exporting the check report and loading the changes for a project.
private fun handleScanItem(
    searchable: List<DeviceCheckStation>,
    scope: CoroutineScope,
    unregistered: androidx.compose.runtime.MutableState<Int>,
    unregisteredSns: MutableSet<String>,
    session: androidx.compose.runtime.MutableState<CheckSession?>,
    viewModel: MainViewModel,
    context: Context,
    scanTip: androidx.compose.runtime.MutableState<String>,
    allStations: androidx.compose.runtime.MutableState<List<DeviceCheckStation>>,
    item: GdstScanItem
) {
    // Scanned serial numbers are trimmed and upper-cased with a fixed locale before matching, so "
    // ab12 " is looked up as "AB12" against the stations' sns collections.
    val sn = item.status.sn.trim().uppercase(Locale.US)
    if (sn.isEmpty()) return
    // An unmatched SN counts as unregistered even without an active session, once per SN.
    val station = searchable.firstOrNull { sn in it.sns } ?: run {
        // Set.add returns true only the first time, so repeated broadcasts from the same unknown
        // device raise the count once.
        if (unregisteredSns.add(sn)) unregistered.value++
        return
    }
    // Without a session the hit is ignored. A station that is already found is ignored too, so
    // repeated packets do not create extra snapshot records.
    val currentSession = session.value ?: return
    if (station.stationId in currentSession.found) return
    // Prefers the device whose serial number matches exactly and falls back to the station-level
    // device id and name.
    val deviceHit = station.devices.firstOrNull { it.sn == sn }
    val hitAt = System.currentTimeMillis()
    // hitAt is taken before launching, so the stored time is when the packet arrived, not when the
    // record was saved.
    scope.launch {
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
        // If the snapshot cannot be created, the station stays not found and a tip names the
        // station; a later packet from it can try again.
        if (recordId == null) {
            scanTip.value = context.getString(R.string.station_check_snapshot_failed, station.name)
            return@launch
        }
        // The session is read again after the suspend point because it may have been replaced by a
        // restart or changed by another hit. If another coroutine already recorded this station,
        // this one returns without touching the session.
        val latest = session.value ?: return@launch
        if (station.stationId in latest.found) return@launch
        val newFound = latest.found.toMutableMap().apply {
            put(station.stationId, CheckFound(
                recordId = recordId, sn = sn, at = hitAt,
                workState = item.status.workState, rssi = item.rssi,
                statusJson = item.status.toJson(),
                deviceId = did, deviceName = dname
            ))
        }
        // The new session is set in state and persisted together, so the on-screen counts and the
        // resumable copy agree.
        val newSession = latest.copy(found = newFound, updatedAt = hitAt)
        session.value = newSession
        saveSession(context, newSession)
        // The row is updated locally, one more record and the hit time, with no reload from
        // storage.
        val updated = allStations.value.map {
            if (it.stationId == station.stationId)
                it.copy(recordCount = it.recordCount + 1, lastRecordTime = hitAt)
            else it
        }
        allStations.value = updated
    }
}

/**
 * Guard order: finished, no searchable stations, missing permissions, no BLE, Bluetooth off. Each
 * failing check sets a tip and returns, except the permission check, which records a pending start
 * and launches the request; its result later re-enters here through the permission LaunchedEffect.
 */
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
    unregisteredSns: MutableSet<String>,
    session: androidx.compose.runtime.MutableState<CheckSession?>,
    viewModel: MainViewModel,
    allStations: androidx.compose.runtime.MutableState<List<DeviceCheckStation>>
) {
    if (finished) {
        scanTip.value = context.getString(R.string.station_check_finished_banner); return
    }
    if (searchable.isEmpty()) {
        scanTip.value = context.getString(R.string.station_check_empty); return
    }
    if (!RtkPermissions.hasPermissions(context)) {
        permissionPendingStart.value = true
        permissionLauncher.launch(RtkPermissions.requiredPermissions())
        return
    }
    if (!scanner.isBleAvailable()) {
        scanTip.value = "本机不支持低功耗蓝牙"; return
    }
    if (!scanner.isBluetoothEnabled()) {
        scanTip.value = "蓝牙未开启，请先开启蓝牙"; return
    }
    // The tip is cleared and scanning set to true before scan is called, so an error reported
    // synchronously can reset them right after.
    scanTip.value = ""
    scanning.value = true
    scanner.scan(
        onFound = { handleScanItem(searchable, scope, unregistered, unregisteredSns, session, viewModel, context, scanTip, allStations, it) },
        durationMs = 0
    )
    // lastError is checked right after scan returns; a non-empty value ends the scanning state and
    // is shown as the tip.
    if (scanner.lastError.isNotEmpty()) {
        // 扫描出错时恢复状态并提示错误
        scanning.value = false
        scanTip.value = scanner.lastError
    }
}

/**
 * Stops the scanner and clears the flag in one place so the button label and the progress line
 * update together.
 */
private fun stopScan(scanner: GdstScanner, scanning: androidx.compose.runtime.MutableState<Boolean>) {
    scanner.stopScan()
    scanning.value = false
}

/**
 * Builds the CSV from the current session and buffers it in pendingCsv, then opens the save
 * dialog. The createDocLauncher callback writes the buffer. The suggested name combines the
 * project name with a yyyyMMdd_HHmm timestamp formatted with Locale.US so the digits stay ASCII.
 */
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
    pendingCsv.value = csv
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
    // Captures startedAt before launching, so the query uses the session that was current at click
    // time.
    val currentSession = session.value ?: return
    scope.launch {
        val changes = viewModel.getStationCheckChanges(
            projectId, currentSession.startedAt
        )
        action(changes)
    }
}

// Reloads record count and last-record time for every listed station.
private fun refreshStats(
    scope: CoroutineScope,
    allStations: androidx.compose.runtime.MutableState<List<DeviceCheckStation>>,
    viewModel: MainViewModel
) {
    // With no stations there is nothing to query. An empty stats map leaves the list as it is, and
    // stations missing from the map keep their previous values.
    if (allStations.value.isEmpty()) return
    scope.launch {
        // Only recordCount and lastRecordTime are replaced; every other station field is kept by
        // copy.
        val stats = viewModel.getStationRecordStats(allStations.value.map { it.stationId })
        if (stats.isNotEmpty()) {
            allStations.value = allStations.value.map { st ->
                stats[st.stationId]?.let { (count, last) ->
                    st.copy(recordCount = count, lastRecordTime = last)
                } ?: st
            }
        }
    }
}

// 按钮与弹窗文字
@Composable private fun stationCheckFooterSpacer() = Spacer(Modifier.height(8.dp))
/**
 * Small composables for button and dialog text; the three confirm labels all use R.string.confirm.
 */
@Composable private fun stationCheckFinishLabel() = Text(stringResource(R.string.station_check_finish))
@Composable private fun stationCheckExportLabel() = Text(stringResource(R.string.station_check_export_report))
@Composable private fun stationCheckResumeTitle() = Text(stringResource(R.string.station_check_unfinished_title))
@Composable private fun stationCheckNewRunLabel() = Text(stringResource(R.string.station_check_new_run))
@Composable private fun stationCheckResumeLabel() = Text(stringResource(R.string.station_check_continue))
@Composable private fun stationCheckNewRunTitle() = Text(stringResource(R.string.station_check_new_run))
@Composable private fun stationCheckNewRunText() = Text(stringResource(R.string.station_check_new_run_confirm))
@Composable private fun stationCheckNewRunConfirmLabel() = Text(stringResource(R.string.confirm))
@Composable private fun stationCheckCancelLabel() = Text(stringResource(R.string.cancel))
@Composable private fun stationCheckFinishTitle() = Text(stringResource(R.string.station_check_finish_title))
@Composable private fun stationCheckFinishConfirmLabel() = Text(stringResource(R.string.confirm))
@Composable private fun stationCheckRestartTitle() = Text(stringResource(R.string.station_check_restart))
@Composable private fun stationCheckRestartText() = Text(stringResource(R.string.station_check_restart_confirm))
@Composable private fun stationCheckRestartConfirmLabel() = Text(stringResource(R.string.confirm))
