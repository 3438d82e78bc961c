/*
 * Drives one screen that connects to an RTK receiver over BLE, collects valid position fixes,
 * shows their averaged position and spread, and saves that averaged point for a station. All
 * screen state lives in remembered MutableState values inside RtkScreen, and the private top-level
 * functions get those states as parameters and write to them, which triggers recomposition. On
 * entry, service callbacks are registered, permissions are checked, and then beginSession does one
 * of three things: it reuses a connection that still delivers data, tries the bound device
 * directly, or falls back to startScan, which scans and then tries the bound id. Saving runs save,
 * then viewModel.prepareRtkSave, then commitSave, either directly or after a confirmation dialog
 * when the station already has a location.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.R
import com.jalvovel.logger.rtk.RTK_FIX_DGPS
import com.jalvovel.logger.rtk.RTK_FIX_NONE
import com.jalvovel.logger.rtk.RTK_FIX_PPS
import com.jalvovel.logger.rtk.RTK_FIX_RTK_FIXED
import com.jalvovel.logger.rtk.RTK_FIX_RTK_FLOAT
import com.jalvovel.logger.rtk.RTK_FIX_SINGLE
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkConnState
import com.jalvovel.logger.rtk.RtkDevice
import com.jalvovel.logger.rtk.RtkFix
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.rtk.RtkSample
import com.jalvovel.logger.rtk.computeRtkStats
import com.jalvovel.logger.rtk.looksLikeRtkDeviceName
import com.jalvovel.logger.ui.components.OverwriteConfirmDialog
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.viewmodel.MainViewModel
import com.jalvovel.logger.viewmodel.RtkSaveRequest
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composes the RTK capture screen for one station; stationId is passed through to the save path,
 * stationName is only displayed, and onBack is called on leaving and after a successful save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RtkScreen(
    stationName: String,
    stationId: Long,
    viewModel: MainViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the same service and binding references across recompositions; the service
    // comes from getInstance, so it outlives this screen.
    val service = remember { RtkBleService.getInstance(context) }
    // RtkBinding supplies the bound device id and name through deviceId and deviceName, and is
    // changed through save and clear.
    val binding = remember { RtkBinding(context) }

    // Seeded from the service so that a screen reopened while a link is up shows it before the
    // first status callback arrives.
    val connected = remember { mutableStateOf(service.isConnected) }
    // Also set to true during direct connection attempts in beginSession and startScan, which
    // keeps the scan button disabled while they run.
    val scanning = remember { mutableStateOf(false) }
    // 镜像 service 的连接状态描述
    val statusDetail = remember { mutableStateOf(service.status.detail) }
    // An empty string means no device is bound; the UI and the save path branch on isNotEmpty.
    val boundId = remember { mutableStateOf(binding.deviceId) }
    val boundName = remember { mutableStateOf(binding.deviceName) }
    // The status callback updates these only with non-empty values, so they keep the last known
    // device; bindCurrentDevice falls back to them.
    val currentDeviceId = remember { mutableStateOf(service.status.deviceId) }
    val currentDeviceName = remember { mutableStateOf(service.status.deviceName) }
    // Written by the one-second loop below; an empty value hides the line.
    val healthText = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf<List<RtkDevice>>(emptyList()) }
    val latestFix = remember { mutableStateOf(service.fix) }
    // Rolling window of valid fixes, capped at 60 in the fix callback; a save needs at least 3.
    val samples = remember { mutableStateOf<List<RtkSample>>(emptyList()) }
    val errorMsg = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Guards beginSession, which can be reached both from the start-up effect and from the
    // permission result.
    val sessionStarted = remember { mutableStateOf(false) }

    // 保存前等待用户确认覆盖的请求；null = 不弹窗
    val rtkSaveRequest = remember { mutableStateOf<RtkSaveRequest?>(null) }

    // The key is Unit, so the listeners are added once per entry into composition, under the key
    // "rtk_screen" that disposal removes. Without the removal, the service would keep updating
    // state belonging to a screen that is gone.
    DisposableEffect(Unit) {
        // The value returned here is the DisposableEffectResult whose disposal removes the
        // listeners.
        registerRtkCallbacks(
            service, latestFix, samples, connected, statusDetail, currentDeviceId,
            currentDeviceName, binding, context, boundId, boundName, errorMsg,
        )
    }

    // 每秒刷新一次数据健康状态
    LaunchedEffect(Unit) {
        // Runs until the effect is cancelled when the screen leaves composition; delay is where
        // that cancellation takes hold.
        while (true) {
            healthText.value = if (service.isConnected) {
                // A negative age means no data has arrived yet on this link. Example: age 1234
                // gives "1.2s"; age 4500 falls to the last branch and shows 4 s because of integer
                // division.
                val age = service.dataAgeMs
                val n = service.reconnectCount
                when {
                    age < 0 -> "已连接 · 等待数据…（重连 $n 次）"
                    // Locale.US keeps a dot as the decimal separator whatever the device language.
                    age < 3000 -> "数据正常 · ${"%.1f".format(Locale.US, age / 1000.0)}s 前 · 重连 $n 次"
                    else -> "⚠ 数据中断 ${age / 1000} s · 重连 $n 次"
                }
            } else ""
            delay(1000)
        }
    }

    // The launcher has to be created during composition, before the start-up effect calls launch
    // on it.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) {
            beginSession(
                context, service, binding, scope, sessionStarted, errorMsg, boundId, boundName,
                latestFix, connected, statusDetail, scanning, devices,
            )
        } else {
            errorMsg.value = context.getString(R.string.rtk_permission_denied)
        }
    }

    // Runs once per entry into composition. With permissions already held the session starts at
    // once; otherwise the request result continues in the launcher callback above.
    LaunchedEffect(Unit) {
        if (RtkPermissions.hasPermissions(context)) {
            beginSession(
                context, service, binding, scope, sessionStarted, errorMsg, boundId, boundName,
                latestFix, connected, statusDetail, scanning, devices,
            )
        } else {
            permissionLauncher.launch(RtkPermissions.requiredPermissions())
        }
    }

    // Leaving only stops a running scan; the connection itself is left to the service.
    BackHandler(enabled = true) {
        service.stopScan()
        onBack()
    }

    // 标准差/样本数/均值一律从 samples 计算
    val stats = computeRtkStats(samples.value)
    // stringResource makes the label lookup composable, so it is done here rather than inside the
    // format calls.
    val fixLabel = rtkFixLabelText(latestFix.value.fixType)

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.rtk_title),
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.title
                    )
                    // The station name is shown next to the title only when it is non-empty.
                    if (stationName.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stationName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppTypography.auxiliary
                        )
                    }
                }
            },
            modifier = Modifier.height(56.dp),
            navigationIcon = {
                IconButton(onClick = {
                    service.stopScan()
                    onBack()
                }) {
                    Text("←")
                }
            }
        )

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when {
                                // Connected takes priority over scanning, so a direct connect that
                                // has already succeeded never shows as scanning.
                                connected.value -> "● " + stringResource(R.string.rtk_connected)
                                scanning.value -> "● " + stringResource(R.string.rtk_scanning)
                                else -> "● " + stringResource(R.string.rtk_disconnected)
                            },
                            color = if (connected.value) AppColor.rtkTeal else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.weight(1f))
                    }

                    // Mirrors the detail text that the status callback copies from the service.
                    if (statusDetail.value.isNotEmpty()) {
                        Text(
                            statusDetail.value,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }

                    // The warning colour depends on the "⚠" prefix written by the health loop, so
                    // changing that text also changes the colour.
                    if (healthText.value.isNotEmpty()) {
                        Text(
                            healthText.value,
                            color = if (healthText.value.startsWith("⚠")) AppColor.danger else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            when {
                                // A bound device shows its name, or its id when no name was
                                // stored; a connected but unbound device shows a prompt to bind
                                // it.
                                boundId.value.isNotEmpty() -> stringResource(
                                    R.string.rtk_bound_status_format,
                                    boundName.value.ifEmpty { boundId.value }
                                )
                                connected.value -> stringResource(R.string.rtk_device_not_bound)
                                else -> stringResource(R.string.rtk_unbound_status)
                            },
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                        // Unbinding is offered whenever a device is bound; binding is offered only
                        // when connected and unbound.
                        if (boundId.value.isNotEmpty()) {
                            TextButton(onClick = { unbindDevice(binding, service, context, boundId, boundName) }) {
                                Text("取消绑定", fontSize = 12.sp, color = AppColor.error)
                            }
                        } else if (connected.value) {
                            TextButton(onClick = {
                                bindCurrentDevice(
                                    service, context, binding, currentDeviceId, currentDeviceName,
                                    errorMsg, boundId, boundName,
                                )
                            }) { Text("绑定设备") }
                        }
                    }

                    // The scan button and the found-device list appear only while disconnected.
                    if (!connected.value) {
                        Button(
                            onClick = {
                                if (!scanning.value) {
                                    // The scanning check repeats the button's enabled flag, so a
                                    // second tap during a scan cannot start another scan.
                                    startScan(
                                        context, service, scope, errorMsg, devices, scanning,
                                        binding, statusDetail, boundId, boundName,
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(36.dp),
                            enabled = !scanning.value
                        ) { RtkScreenButtonLabel(scanning)(this) }

                        // Entries are kept unique by address through the onFound merge in
                        // startScan, and are sorted strongest first once the scan window ends.
                        for (device in devices.value) {
                            // Tapping a row connects to that address directly; the result arrives
                            // through the status callback.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { connectDevice(scope, errorMsg, scanning, service, context, device) }
                                    .padding(horizontal = 10.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        device.name,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 13.sp,
                                        maxLines = 1
                                    )
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            device.address,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 10.sp
                                        )
                                        // 名称不像 RTK 设备时给出提示
                                        if (!looksLikeRtkDeviceName(device.name)) {
                                            // The warning sits next to the address, so the device
                                            // stays selectable.
                                            Spacer(Modifier.width(6.dp))
                                            Text("疑似非 RTK", color = AppColor.warning, fontSize = 10.sp)
                                        }
                                    }
                                }
                                Text(
                                    "${device.rssi} dBm",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 10.sp
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    stringResource(R.string.rtk_connect),
                                    color = AppColor.accentBlue,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        stringResource(R.string.rtk_live_title),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                    // Three cases: with samples, the averaged position and its spread are shown;
                    // with only a valid latest fix, that single fix is shown with a waiting note;
                    // otherwise placeholders are shown.
                    if (stats.count > 0) {
                        Text(
                            String.format(
                                Locale.US,
                                "N%.7f, E%.7f\n高程 %.2f m · %s",
                                stats.latitude, stats.longitude, stats.altitude, fixLabel
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp
                        )
                        // stdH and stdV come from computeRtkStats over the same window as the
                        // averaged position above.
                        Text(
                            String.format(
                                Locale.US,
                                "STD-H %.3f m · STD-V %.3f m · %d 帧",
                                stats.stdH, stats.stdV, stats.count
                            ),
                            color = AppColor.rtkTeal,
                            fontSize = 14.sp
                        )
                    } else if (latestFix.value.valid) {
                        // Shows the single latest fix, not an average, because no samples have
                        // been collected yet.
                        Text(
                            String.format(
                                Locale.US,
                                "N%.7f, E%.7f\n高程 %.2f m · %s",
                                latestFix.value.latitude, latestFix.value.longitude, latestFix.value.altitude, fixLabel
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp
                        )
                        Text(
                            stringResource(R.string.rtk_waiting_samples),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    } else {
                        Text(
                            stringResource(R.string.rtk_waiting_fix),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp
                        )
                        Text(
                            "STD —",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                    Text(
                        stringResource(R.string.rtk_save_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
            }

            // The error line is hidden while errorMsg is empty; most actions clear it before they
            // start.
            if (errorMsg.value.isNotEmpty()) {
                Text(
                    errorMsg.value,
                    color = AppColor.error,
                    fontSize = 12.sp
                )
            }

            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel behaves the same as back: it stops the scan and leaves, keeping the
                // connection.
                Button(
                    onClick = {
                        service.stopScan()
                        onBack()
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) { Text(stringResource(R.string.cancel)) }

                // Requires 3 samples and no save in flight, so a second tap cannot submit again
                // while prepareRtkSave or commitSave is running.
                val canSave = samples.value.size >= 3 && !saving.value

                Button(
                    onClick = {
                        save(
                            context, viewModel, stationId, service, samples, errorMsg,
                            latestFix, saving, boundName, onBack, rtkSaveRequest,
                        )
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    enabled = canSave
                ) {
                    // Once at least 3 samples exist, the label shows the sample count that will be
                    // saved.
                    Text(
                        if (samples.value.size >= 3)
                            stringResource(R.string.rtk_save_count, samples.value.size)
                        else stringResource(R.string.rtk_save),
                        fontSize = 15.sp
                    )
                }
            }
        }
    }

    // 覆盖已有位置前的二次确认
    val req = rtkSaveRequest.value
    if (req != null) {
        // The extra warning is added only when the existing location is flagged as RTK; the "==
        // true" test also covers a null existing entry.
        val hints = buildList {
            if (req.existing?.isRtk == true) {
                add(stringResource(R.string.overwrite_rtk_hint))
            }
        }
        // Confirming first clears the request so the dialog closes, then commits the prepared
        // request unchanged; dismissing only clears it, because save has already reset saving.
        OverwriteConfirmDialog(
            existing = req.existing,
            newLat = req.lat,
            newLon = req.lon,
            newDetailText = stringResource(
                R.string.rtk_new_detail,
                "%.3f".format(Locale.US, req.stdH),
                "%.2f".format(Locale.US, req.hAccuracy),
                req.sampleCount,
            ),
            distanceMeters = req.distanceMeters,
            extraHints = hints,
            onConfirm = {
                rtkSaveRequest.value = null
                commitSave(viewModel, saving, errorMsg, context, onBack, req)
            },
            onDismiss = { rtkSaveRequest.value = null },
        )
    }
}

/**
 * The RtkScreenOnDispose must stay last, because it is the value this function returns.
 */
private fun registerRtkCallbacks(
    service: RtkBleService,
    latestFix: MutableState<RtkFix>,
    samples: MutableState<List<RtkSample>>,
    connected: MutableState<Boolean>,
    statusDetail: MutableState<String>,
    currentDeviceId: MutableState<String>,
    currentDeviceName: MutableState<String>,
    binding: RtkBinding,
    context: Context,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
    errorMsg: MutableState<String>,
): DisposableEffectResult = run {
            // Subscribe to service callbacks
            service.onFix("rtk_screen") { fix ->
                if (fix.valid) {
                    // Only valid fixes update the latest fix and the window, so the averages never
                    // include invalid positions.
                    latestFix.value = fix
                    var s = samples.value
                    // Building a new list and assigning it, rather than changing the old one in
                    // place, is what lets the state notice the change.
                    s = s + RtkSample(fix.latitude, fix.longitude, fix.altitude)
                    // Example: when the 61st sample arrives, takeLast drops the oldest one and the
                    // window stays at 60.
                    if (s.size > 60) s = s.takeLast(60)
                    samples.value = s
                }
            }
            service.onStatus("rtk_screen") { status ->
                connected.value = status.state == RtkConnState.CONNECTED
                statusDetail.value = status.detail
                // Empty ids and names are ignored so that the last known device survives status
                // updates that leave them blank.
                if (status.deviceId.isNotEmpty()) currentDeviceId.value = status.deviceId
                if (status.deviceName.isNotEmpty()) currentDeviceName.value = status.deviceName
            }
            // Clears the binding in storage, in the service and in the UI, so the next
            // beginSession finds no bound id and scans instead of connecting directly.
            service.onNoRtkData("rtk_screen") { name ->
                binding.clear()
                service.setBound("", "")
                boundId.value = ""
                boundName.value = ""
                errorMsg.value = context.getString(R.string.rtk_no_rtk_data, name)
                Toast.makeText(context, context.getString(R.string.rtk_no_rtk_data, name), Toast.LENGTH_LONG).show()
            }
            // Resets the binding the same way as the no-data case; only the message differs.
            service.onInvalidDevice("rtk_screen") { name ->
                binding.clear()
                service.setBound("", "")
                boundId.value = ""
                boundName.value = ""
                errorMsg.value = context.getString(R.string.rtk_invalid_device, name)
                Toast.makeText(context, context.getString(R.string.rtk_invalid_device, name), Toast.LENGTH_LONG).show()
            }

            // Removal (RtkScreenOnDispose: off("rtk_screen"), then stopScan) uses the same
            // "rtk_screen" key as the registrations above, so the keys must stay identical.
            RtkScreenOnDispose(service)
        }

/**
 * Maps known fix-type constants to labels. A "RAW_"-prefixed value shows its suffix in the
 * unknown-fix text, e.g. "RAW_7" passes "7"; any other value is shown as it is.
 */
@Composable
private fun rtkFixLabelText(fixType: String): String = when (fixType) {
    RTK_FIX_NONE -> stringResource(R.string.rtk_fix_none)
    RTK_FIX_SINGLE -> stringResource(R.string.rtk_fix_single)
    RTK_FIX_RTK_FIXED -> stringResource(R.string.rtk_fix_rtk_fixed)
    RTK_FIX_RTK_FLOAT -> stringResource(R.string.rtk_fix_rtk_float)
    RTK_FIX_DGPS -> stringResource(R.string.rtk_fix_dgps)
    RTK_FIX_PPS -> stringResource(R.string.rtk_fix_pps)
    else -> if (fixType.startsWith("RAW_")) {
        stringResource(R.string.rtk_fix_unknown, fixType.removePrefix("RAW_"))
    } else {
        fixType
    }
}

/**
 * Formats the current time in UTC to whole seconds with a literal 'Z'. A new formatter is made on
 * each call, since SimpleDateFormat keeps mutable state.
 */
private fun rtkUtcNowText(): String {
    val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(java.util.Date())
}

/**
 * Clears the error and the scanning flag at once, before the connection finishes; connection
 * success is reported through the status callback, not here.
 */
private fun connectDevice(
    scope: CoroutineScope,
    errorMsg: MutableState<String>,
    scanning: MutableState<Boolean>,
    service: RtkBleService,
    context: Context,
    device: RtkDevice,
) {
    errorMsg.value = ""
    scanning.value = false
    scope.launch {
        val ok = service.connectToDevice(device.address, device.name)
        if (!ok) {
            val st = service.status
            // On failure the service's own ERROR detail is preferred; otherwise a generic failure
            // message is used.
            errorMsg.value = if (st.state == RtkConnState.ERROR && st.detail.isNotEmpty()) {
                st.detail
            } else {
                context.getString(R.string.rtk_connect_failed)
            }
            Toast.makeText(context, errorMsg.value, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Binds the device that is connected now, so it can be reconnected directly in later sessions.
 */
private fun bindCurrentDevice(
    service: RtkBleService,
    context: Context,
    binding: RtkBinding,
    currentDeviceId: MutableState<String>,
    currentDeviceName: MutableState<String>,
    errorMsg: MutableState<String>,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
) {
    val st = service.status
    // The id comes from the live status first and then from the last remembered id; the name falls
    // back to the id, and that same name goes to storage, the service and the UI.
    val id = st.deviceId.ifEmpty { currentDeviceId.value }
    val name = st.deviceName.ifEmpty { currentDeviceName.value }
    // With no id known at all, nothing is stored and only an error is shown.
    if (id.isEmpty()) {
        errorMsg.value = context.getString(R.string.rtk_binding_unavailable)
        return
    }
    binding.save(id, name.ifEmpty { id })
    service.setBound(id, name.ifEmpty { id })
    boundId.value = id
    boundName.value = name.ifEmpty { id }
    Toast.makeText(
        context,
        context.getString(R.string.rtk_bound_toast, boundName.value),
        Toast.LENGTH_SHORT,
    ).show()
}

/**
 * Removes the binding from storage, the service and the UI without disconnecting the current link.
 */
private fun unbindDevice(
    binding: RtkBinding,
    service: RtkBleService,
    context: Context,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
) {
    binding.clear()
    service.setBound("", "")
    boundId.value = ""
    boundName.value = ""
    Toast.makeText(
        context,
        context.getString(R.string.rtk_unbound_toast),
        Toast.LENGTH_SHORT,
    ).show()
}

/**
 * Writes the prepared request through the view model; saving disables the save button until the
 * callback resets it.
 */
private fun commitSave(
    viewModel: MainViewModel,
    saving: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    req: RtkSaveRequest,
) {
    saving.value = true
    errorMsg.value = ""
    viewModel.saveRtkLocation(
        req.stationId, req.lat, req.lon, req.altitude, req.stdH, req.stdV,
        req.fixType, req.hAccuracy, req.vAccuracy, req.satellites, req.diffAge,
        req.deviceName, req.sampleCount, req.utcPoint, req.utcTime,
    ) { ok ->
        saving.value = false
        // Success leaves the screen through onBack; failure stays on the screen with the samples
        // kept, so the user can retry.
        if (ok) {
            Toast.makeText(
                context,
                context.getString(R.string.rtk_saved),
                Toast.LENGTH_SHORT,
            ).show()
            onBack()
        } else {
            errorMsg.value = context.getString(R.string.rtk_save_failed)
        }
    }
}

/**
 * Builds a save from the current window: the position and spread come from the averaged samples,
 * while fix type, accuracies, satellites, differential age and UTC time come from the latest fix
 * alone.
 */
private fun save(
    context: Context,
    viewModel: MainViewModel,
    stationId: Long,
    service: RtkBleService,
    samples: MutableState<List<RtkSample>>,
    errorMsg: MutableState<String>,
    latestFix: MutableState<RtkFix>,
    saving: MutableState<Boolean>,
    boundName: MutableState<String>,
    onBack: () -> Unit,
    rtkSaveRequest: MutableState<RtkSaveRequest?>,
) {
    // Repeats the button's minimum of 3 samples, for calls made while the button was still
    // enabled.
    if (samples.value.size < 3) {
        errorMsg.value = context.getString(R.string.rtk_samples_insufficient)
        return
    }
    val stats = computeRtkStats(samples.value)
    val fix = latestFix.value
    // One timestamp is used for utcPoint and also as utcTime when the fix carries no time, so the
    // two match in that case.
    val utcNow = rtkUtcNowText()
    // Set before prepareRtkSave so that the button stays disabled while the existing-location
    // lookup runs.
    saving.value = true
    errorMsg.value = ""
    viewModel.prepareRtkSave(
        stationId = stationId,
        lat = stats.latitude,
        lon = stats.longitude,
        altitude = stats.altitude,
        stdH = stats.stdH,
        stdV = stats.stdV,
        fixType = fix.fixType,
        hAccuracy = fix.hAccuracy,
        vAccuracy = fix.vAccuracy,
        satellites = fix.satellites,
        diffAge = fix.diffAge,
        deviceName = service.status.deviceName.ifEmpty { boundName.value },
        sampleCount = samples.value.size,
        utcPoint = utcNow,
        utcTime = fix.utcTime.ifEmpty { utcNow },
    ) { req ->
        if (req.existing == null) {
            // With no existing location there is nothing to overwrite, so the request is committed
            // at once and saving stays true through the commit.
            commitSave(viewModel, saving, errorMsg, context, onBack, req)
        } else {
            // Saving is reset before the dialog opens, so dismissing it leaves the save button
            // usable again.
            saving.value = false
            rtkSaveRequest.value = req
        }
    }
}

// The scan start routine and the session start routine, which drive the BLE
// service and update UI state.
private fun startScan(
    context: Context,
    service: RtkBleService,
    scope: CoroutineScope,
    errorMsg: MutableState<String>,
    devices: MutableState<List<RtkDevice>>,
    scanning: MutableState<Boolean>,
    binding: RtkBinding,
    statusDetail: MutableState<String>,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
) {
    // Permissions are checked again here because startScan can also be reached from the scan
    // button.
    if (!RtkPermissions.hasPermissions(context)) {
        errorMsg.value = context.getString(R.string.rtk_permission_denied)
        return
    }
    if (!service.isBluetoothEnabled) {
        errorMsg.value = context.getString(R.string.rtk_ble_disabled)
        return
    }
    // The list is cleared so that devices from a previous scan do not stay visible.
    devices.value = emptyList()
    scanning.value = true
    errorMsg.value = ""
    // A device found again replaces its entry, matched by address ignoring case, so its RSSI
    // updates without making a duplicate; each change assigns a new list.
    service.scan(onFound = { d ->
        val cur = devices.value.toMutableList()
        val idx = cur.indexOfFirst { it.address.equals(d.address, ignoreCase = true) }
        if (idx >= 0) cur[idx] = d else cur.add(d)
        devices.value = cur
    }, durationMs = 8000L)
    scope.launch {
        // Wait until the scan window is over, then try the bound device directly.
        delay(8_300)
        // Sorted strongest first once scanning ends; for example, -50 dBm comes before -70 dBm.
        scanning.value = false
        devices.value = devices.value.sortedByDescending { it.rssi }
        // Stops here if a device was connected from the list during the scan.
        if (service.isConnected) return@launch

        // The binding is read now, after the scan, so a device bound while the scan ran is the one
        // tried.
        val targetId = binding.deviceId
        if (targetId.isEmpty()) return@launch

        // Reusing the scanning flag keeps the scan button disabled during the direct attempt.
        scanning.value = true
        statusDetail.value = context.getString(R.string.rtk_direct_connecting)
        val ok = service.autoConnectToTarget(targetId)
        scanning.value = false

        if (!ok) {
            val st = service.status
            errorMsg.value =
                if (st.state == RtkConnState.ERROR && st.detail.isNotEmpty()) st.detail
                else context.getString(R.string.rtk_auto_connect_failed)
            Toast.makeText(context, errorMsg.value, Toast.LENGTH_SHORT).show()
        } else {
            // On success the binding is stored again under the name the service reports, or under
            // the stored name when the service reports none.
            val deviceName = service.status.deviceName.ifEmpty { binding.deviceName }
            binding.save(targetId, deviceName)
            service.setBound(targetId, deviceName)
            boundId.value = targetId
            boundName.value = deviceName
        }
    }
}

/**
 * Starts one connection session per composition; every later attempt goes through the scan button.
 */
private fun beginSession(
    context: Context,
    service: RtkBleService,
    binding: RtkBinding,
    scope: CoroutineScope,
    sessionStarted: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
    latestFix: MutableState<RtkFix>,
    connected: MutableState<Boolean>,
    statusDetail: MutableState<String>,
    scanning: MutableState<Boolean>,
    devices: MutableState<List<RtkDevice>>,
) {
    if (sessionStarted.value) return
    // The flag is set before the BLE checks, so a failed check is not retried by this function;
    // the user retries through the scan button.
    sessionStarted.value = true

    if (!RtkPermissions.isBleSupported(context)) {
        errorMsg.value = context.getString(R.string.rtk_ble_unsupported)
        return
    }
    if (!service.isBluetoothEnabled) {
        errorMsg.value = context.getString(R.string.rtk_ble_disabled)
        return
    }

    // The stored binding is copied into UI state; the service is told about it only when an id
    // exists.
    val deviceId = binding.deviceId
    val deviceName = binding.deviceName
    boundId.value = deviceId
    boundName.value = deviceName
    if (deviceId.isNotEmpty()) service.setBound(deviceId, deviceName)

    // The latest fix is taken from the service so the position card can show a fix before any new
    // callback arrives.
    latestFix.value = service.fix
    // An existing connection that still delivers fresh data is reused as is.
    val ageMs = service.dataAgeMs
    // Fresh means an age from 0 to 2999 ms. Example: a link with an age of 5000 ms falls through
    // and is connected again below.
    if (service.isConnected && ageMs >= 0 && ageMs < 3_000) {
        connected.value = true
        statusDetail.value = context.getString(R.string.rtk_connected_receiving)
        return
    }

    // A bound id is tried directly, without scanning first.
    if (deviceId.isNotEmpty()) {
        scanning.value = true
        statusDetail.value = context.getString(R.string.rtk_direct_connecting)
        scope.launch {
            // An exception counts as a failed connection, so the code goes on to the scan
            // fallback.
            val ok = try {
                service.connectToDevice(deviceId, deviceName)
            } catch (e: Exception) {
                false
            }
            if (ok) {
                // The name the service reports replaces the stored one when present, and is
                // written to storage, the service and the UI alike.
                val finalName = service.status.deviceName.ifEmpty { deviceName }
                binding.save(deviceId, finalName)
                service.setBound(deviceId, finalName)
                boundId.value = deviceId
                boundName.value = finalName
                connected.value = true
                scanning.value = false
            } else {
                scanning.value = false
                // The fallback scan ends by trying the same bound id through autoConnectToTarget
                // once its window is over.
                startScan(
                    context, service, scope, errorMsg, devices, scanning,
                    binding, statusDetail, boundId, boundName,
                )
            }
        }
    } else {
        // With no binding, scanning is the only way to find a device.
        startScan(
            context, service, scope, errorMsg, devices, scanning,
            binding, statusDetail, boundId, boundName,
        )
    }
}
