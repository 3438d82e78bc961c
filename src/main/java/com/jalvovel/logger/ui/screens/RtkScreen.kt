package com.jalvovel.logger.ui.screens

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
import androidx.compose.runtime.LaunchedEffect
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
import com.jalvovel.logger.rtk.ConnectionStatus
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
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
import kotlinx.coroutines.delay
import java.util.Locale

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
    // Remembered so every recomposition talks to the same service instance and registers and
    // removes listeners on that one object.
    val service = remember { RtkBleService.getInstance(context) }
    val binding = remember { RtkBinding(context) }

    // These start from the service's current values so the first frame is already correct, before
    // any listener has fired.
    val connected = remember { mutableStateOf(service.isConnected) }
    val scanning = remember { mutableStateOf(false) }
    // 镜像 service 的连接状态描述
    val statusDetail = remember { mutableStateOf(service.status.detail) }
    // The bound id and name are read once on entry. After that they change only through this
    // screen's own state.
    val boundId = remember { mutableStateOf(binding.deviceId) }
    val boundName = remember { mutableStateOf(binding.deviceName) }
    val currentDeviceId = remember { mutableStateOf(service.status.deviceId) }
    val currentDeviceName = remember { mutableStateOf(service.status.deviceName) }
    val healthText = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf<List<RtkDevice>>(emptyList()) }
    val latestFix = remember { mutableStateOf(service.fix) }
    val samples = remember { mutableStateOf<List<RtkSample>>(emptyList()) }
    val errorMsg = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val sessionStarted = remember { mutableStateOf(false) }

    // 保存前等待用户确认覆盖的请求；null = 不弹窗
    val rtkSaveRequest = remember { mutableStateOf<RtkSaveRequest?>(null) }

    // The key is Unit, so the listeners are added once per entry into composition. Each lambda is
    // stored in a val so that onDispose removes the same instance it added. Without the removal,
    // the service would keep updating state belonging to a screen that is gone.
    DisposableEffect(Unit) {
        // Connection state is read back from service.isConnected rather than from the status
        // object, so the flag always follows the service's own view.
        val listener: (ConnectionStatus) -> Unit = { status ->
            connected.value = service.isConnected
            statusDetail.value = status.detail
            currentDeviceId.value = status.deviceId
            currentDeviceName.value = status.deviceName
        }
        val fixListener: (RtkFix) -> Unit = { latestFix.value = it }
        val errorListener: (String) -> Unit = { msg -> errorMsg.value = msg }
        service.statusListeners.add(listener)
        service.fixListeners.add(fixListener)
        service.errorListeners.add(errorListener)
        onDispose {
            service.statusListeners.remove(listener)
            service.fixListeners.remove(fixListener)
            service.errorListeners.remove(errorListener)
        }
    }

    // 每秒刷新一次数据健康状态
    LaunchedEffect(Unit) {
        // This loop ends only when the composition leaves, because LaunchedEffect cancels the
        // coroutine and delay is the point where cancellation takes effect.
        while (true) {
            // An empty string hides the health row when disconnected.
            healthText.value = if (service.isConnected) {
                val age = service.dataAgeMs
                val n = service.reconnectCount
                when {
                    // A negative age means connected but no data has arrived yet.
                    age < 0 -> "已连接 · 等待数据…（重连 $n 次）"
                    // Under 3000 ms the age is shown with one decimal; 1234 ms reads as "1.2s".
                    // Locale.US keeps the decimal point a dot on every device.
                    age < 3000 -> "数据正常 · ${"%.1f".format(Locale.US, age / 1000.0)}s 前 · 重连 $n 次"
                    else -> "⚠ 数据中断 ${age / 1000} s · 重连 $n 次"
                }
            } else ""
            delay(1000)
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) {
            // Kotlin's all() returns true on an empty map, so an empty result also takes this
            // branch.
            beginSession()
        } else {
            errorMsg.value = context.getString(R.string.rtk_permission_denied)
        }
    }

    // This runs once per entry into composition. The permission request is made only when a
    // permission is missing.
    LaunchedEffect(Unit) {
        if (RtkPermissions.hasPermissions(context)) {
            beginSession()
        } else {
            permissionLauncher.launch(RtkPermissions.requiredPermissions())
        }
    }

    // Scanning is stopped before leaving. The top-bar arrow and the cancel button repeat this same
    // stop-then-back order.
    BackHandler(enabled = true) {
        service.stopScan()
        onBack()
    }

    // 标准差/样本数/均值一律从 samples 计算
    val stats = computeRtkStats(samples.value)
    // The fix type label comes from the latest fix even when the coordinates shown are sample
    // averages.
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
                                // Connected takes precedence over scanning when both flags are
                                // set.
                                connected.value -> "● " + stringResource(R.string.rtk_connected)
                                scanning.value -> "● " + stringResource(R.string.rtk_scanning)
                                else -> "● " + stringResource(R.string.rtk_disconnected)
                            },
                            color = if (connected.value) AppColor.rtkTeal else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.weight(1f))
                    }

                    if (statusDetail.value.isNotEmpty()) {
                        Text(
                            statusDetail.value,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }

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
                                // A bound device with an empty name is shown by its id instead.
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
                        // Unbind is offered when a device is bound. Bind is offered only when
                        // nothing is bound and a device is connected; otherwise no button is
                        // shown.
                        if (boundId.value.isNotEmpty()) {
                            TextButton(onClick = { unbindDevice() }) {
                                Text("取消绑定", fontSize = 12.sp, color = AppColor.error)
                            }
                        } else if (connected.value) {
                            TextButton(onClick = { bindCurrentDevice() }) { Text("绑定设备") }
                        }
                    }

                    // The scan button and the device list appear only while disconnected.
                    if (!connected.value) {
                        Button(
                            onClick = {
                                if (!scanning.value) {
                                    startScan()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(36.dp),
                            enabled = !scanning.value
                        ) { Text(if (scanning.value) "搜索中…" else "搜索设备") }

                        for (device in devices.value) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { connectDevice(device) }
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
                    // Averaged sample statistics take priority. The single latest fix is shown
                    // only while there are no samples, and only if it is valid.
                    if (stats.count > 0) {
                        // Coordinates use 7 decimals and altitude uses 2, with Locale.US so the
                        // decimal separator is always a dot.
                        Text(
                            String.format(
                                Locale.US,
                                "N%.7f, E%.7f\n高程 %.2f m · %s",
                                stats.latitude, stats.longitude, stats.altitude, fixLabel
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp
                        )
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

                // Saving needs at least 3 samples. The saving flag blocks a second submit while
                // one is in progress.
                val canSave = samples.value.size >= 3 && !saving.value

                Button(
                    onClick = {
                        val request = viewModel.buildRtkSaveRequest(
                            stationId,
                            computeRtkStats(samples.value),
                            latestFix.value,
                            boundName.value.ifEmpty { service.status.deviceName }
                        )
                        if (request.existing != null) {
                            rtkSaveRequest.value = request
                        } else {
                            commitSave(request)
                        }
                    },
                    modifier = Modifier.weight(1f).height(40.dp),
                    enabled = canSave
                ) {
                    // The sample count appears in the label only once the 3-sample threshold is
                    // reached, matching canSave.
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
    // The dialog is composed after the main Column, so it is shown over the screen whenever a
    // pending request exists.
    if (req != null) {
        val hints = buildList {
            // The extra hint appears only when the existing position is itself RTK. Comparing with
            // true also covers a null existing value.
            if (req.existing?.isRtk == true) {
                add(stringResource(R.string.overwrite_rtk_hint))
            }
        }
        // On confirm, the request is cleared before saving so the dialog closes. Dismiss only
        // clears it and saves nothing.
        OverwriteConfirmDialog(
            existing = req.existing,
            lat = req.lat,
            lon = req.lon,
            detail = stringResource(
                R.string.rtk_new_detail,
                "%.3f".format(Locale.US, req.stdH),
                "%.2f".format(Locale.US, req.hAccuracy),
                req.sampleCount,
            ),
            distanceMeters = req.distanceMeters,
            hints = hints,
            onConfirm = {
                rtkSaveRequest.value = null
                commitSave(req)
            },
            onDismiss = { rtkSaveRequest.value = null },
        )
    }
}
