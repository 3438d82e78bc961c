package com.jalvovel.logger.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkConnState
import com.jalvovel.logger.rtk.RtkDevice
import com.jalvovel.logger.rtk.RtkFix
import com.jalvovel.logger.rtk.RtkSample
import com.jalvovel.logger.rtk.computeRtkStats
import com.jalvovel.logger.viewmodel.MainViewModel
import com.jalvovel.logger.viewmodel.RtkSaveRequest
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun rtkFixLabelText(fixType: String): String = when (fixType) {
    "NONE" -> stringResource(R.string.rtk_fix_none)
    "SINGLE" -> stringResource(R.string.rtk_fix_single)
    "RTK_FIXED" -> stringResource(R.string.rtk_fix_rtk_fixed)
    "RTK_FLOAT" -> stringResource(R.string.rtk_fix_rtk_float)
    "DGPS" -> stringResource(R.string.rtk_fix_dgps)
    "PPS" -> stringResource(R.string.rtk_fix_pps)
    else -> if (fixType.startsWith("RAW_")) {
        // Codes prefixed RAW_ lose the prefix and go into the unknown label; any other value is
        // shown unchanged.
        stringResource(R.string.rtk_fix_unknown, fixType.removePrefix("RAW_"))
    } else {
        fixType
    }
}

private fun rtkUtcNowText(): String {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps digits
    // ASCII.
    val formatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    // Without this the local time would carry a false 'Z' suffix.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(java.util.Date())
}

private fun connectDevice(
    scope: CoroutineScope,
    errorMsg: MutableState<String>,
    scanning: MutableState<Boolean>,
    service: RtkBleService,
    context: android.content.Context,
    device: RtkDevice,
) {
    errorMsg.value = ""
    scanning.value = false
    scope.launch {
        val ok = service.connect(device.address, device.name)
        if (!ok) {
            val st = service.status
            // The service's detail is shown only for an ERROR state with text; otherwise a generic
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

private fun bindCurrentDevice(
    service: RtkBleService,
    context: android.content.Context,
    binding: RtkBinding,
    currentDeviceId: MutableState<String>,
    currentDeviceName: MutableState<String>,
    errorMsg: MutableState<String>,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
) {
    val st = service.status
    // Ids reported by the service win over the screen's own values, and a missing name falls back
    // to the id, so a binding is never saved with an empty label.
    val id = st.deviceId.ifEmpty { currentDeviceId.value }
    val name = st.deviceName.ifEmpty { currentDeviceName.value }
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

private fun unbindDevice(
    binding: RtkBinding,
    service: RtkBleService,
    context: android.content.Context,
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

private fun commitSave(
    viewModel: MainViewModel,
    saving: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    context: android.content.Context,
    onBack: () -> Unit,
    req: RtkSaveRequest,
) {
    // Set again because the existing-record path clears saving before commitSave is reached a
    // second time.
    saving.value = true
    errorMsg.value = ""
    viewModel.saveRtkLocation(
        req.stationId, req.lat, req.lon, req.altitude, req.stdH, req.stdV,
        req.fixType, req.hAccuracy, req.vAccuracy, req.satellites, req.diffAge,
        req.deviceName, req.sampleCount, req.utcPoint, req.utcTime,
    ) { ok ->
        saving.value = false
        if (ok) {
            Toast.makeText(
                context,
                context.getString(R.string.rtk_saved),
                Toast.LENGTH_SHORT,
            ).show()
            // The screen is left only after a successful write; on failure it stays open with the
            // error shown.
            onBack()
        } else {
            errorMsg.value = context.getString(R.string.rtk_save_failed)
        }
    }
}

private fun save(
    context: android.content.Context,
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
    // Fewer than three samples are refused before computeRtkStats runs, so no averaged point or
    // spread is ever saved from one or two readings.
    if (samples.value.size < 3) {
        errorMsg.value = context.getString(R.string.rtk_samples_insufficient)
        return
    }
    val stats = computeRtkStats(samples.value)
    val fix = latestFix.value
    // Taken once so utcPoint and the utcTime fallback carry the same instant when the fix has no
    // time of its own.
    val utcNow = rtkUtcNowText()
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
            commitSave(viewModel, saving, errorMsg, context, onBack, req)
        } else {
            saving.value = false
            rtkSaveRequest.value = req
        }
    }
}

private fun saveSamples(
    context: android.content.Context,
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
    save(
        context,
        viewModel,
        stationId,
        service,
        samples,
        errorMsg,
        latestFix,
        saving,
        boundName,
        onBack,
        rtkSaveRequest,
    )
}
