package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkConnState
import com.jalvovel.logger.rtk.RtkDevice
import com.jalvovel.logger.rtk.RtkFix
import com.jalvovel.logger.rtk.RtkSample
import com.jalvovel.logger.viewmodel.RtkSaveRequest

private fun readConnected(connected: MutableState<Boolean>): Boolean = connected.value
private fun writeConnected(connected: MutableState<Boolean>, value: Boolean) {
    connected.value = value
}

private fun readScanning(scanning: MutableState<Boolean>): Boolean = scanning.value
private fun writeScanning(scanning: MutableState<Boolean>, value: Boolean) {
    scanning.value = value
}

private fun readStatusDetail(statusDetail: MutableState<String>): String = statusDetail.value
private fun writeStatusDetail(statusDetail: MutableState<String>, value: String) {
    statusDetail.value = value
}

private fun readBoundId(boundId: MutableState<String>): String = boundId.value
private fun writeBoundId(boundId: MutableState<String>, value: String) {
    boundId.value = value
}

private fun readBoundName(boundName: MutableState<String>): String = boundName.value
private fun writeBoundName(boundName: MutableState<String>, value: String) {
    boundName.value = value
}

private fun readCurrentDeviceId(currentDeviceId: MutableState<String>): String = currentDeviceId.value
private fun writeCurrentDeviceId(currentDeviceId: MutableState<String>, value: String) {
    currentDeviceId.value = value
}

private fun readCurrentDeviceName(currentDeviceName: MutableState<String>): String = currentDeviceName.value
private fun writeCurrentDeviceName(currentDeviceName: MutableState<String>, value: String) {
    currentDeviceName.value = value
}

private fun readHealthText(healthText: MutableState<String>): String = healthText.value
private fun writeHealthText(healthText: MutableState<String>, value: String) {
    healthText.value = value
}

private fun readDevices(devices: MutableState<List<RtkDevice>>): List<RtkDevice> = devices.value
private fun writeDevices(devices: MutableState<List<RtkDevice>>, value: List<RtkDevice>) {
    devices.value = value
}

private fun readLatestFix(latestFix: MutableState<RtkFix?>): RtkFix? = latestFix.value
private fun writeLatestFix(latestFix: MutableState<RtkFix?>, value: RtkFix?) {
    latestFix.value = value
}

private fun readSamples(samples: MutableState<List<RtkSample>>): List<RtkSample> = samples.value
private fun writeSamples(samples: MutableState<List<RtkSample>>, value: List<RtkSample>) {
    samples.value = value
}

private fun readErrorMsg(errorMsg: MutableState<String?>): String? = errorMsg.value
private fun writeErrorMsg(errorMsg: MutableState<String?>, value: String?) {
    errorMsg.value = value
}

private fun readSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun writeSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readSessionStarted(sessionStarted: MutableState<Boolean>): Boolean = sessionStarted.value
private fun writeSessionStarted(sessionStarted: MutableState<Boolean>, value: Boolean) {
    sessionStarted.value = value
}

private fun readRtkSaveRequest(rtkSaveRequest: MutableState<RtkSaveRequest?>): RtkSaveRequest? = rtkSaveRequest.value
private fun writeRtkSaveRequest(rtkSaveRequest: MutableState<RtkSaveRequest?>, value: RtkSaveRequest?) {
    rtkSaveRequest.value = value
}

/**
 * The onDispose call must stay last, because its result is the value this function returns.
 */
private fun registerRtkCallbacks(
    service: RtkBleService,
    latestFix: MutableState<RtkFix?>,
    samples: MutableState<List<RtkSample>>,
    connected: MutableState<Boolean>,
    statusDetail: MutableState<String>,
    currentDeviceId: MutableState<String>,
    currentDeviceName: MutableState<String>,
    binding: RtkBinding,
    context: Context,
    boundId: MutableState<String>,
    boundName: MutableState<String>,
    errorMsg: MutableState<String?>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = run {
            // Subscribe to service callbacks
            service.onFix("rtk_screen") { fix ->
                if (fix.valid) {
                    // Invalid fixes are ignored entirely, so latestFix and samples keep the last
                    // valid values instead of being cleared.
                    writeLatestFix(latestFix, fix)
                    var s = readSamples(samples)
                    // Adding to a list builds a new list rather than changing the one held in
                    // state, so the write below stores a different list object.
                    s = s + RtkSample(fix.latitude, fix.longitude, fix.altitude)
                    // The list holds at most 60 samples, so the 61st valid fix drops the oldest
                    // and the list stays at 60 entries.
                    if (s.size > 60) s = s.takeLast(60)
                    writeSamples(samples, s)
                }
            }
            // connected is true only in the CONNECTED state; every other state sets it false.
            service.onStatus("rtk_screen") { status ->
                writeConnected(connected, status.state == RtkConnState.CONNECTED)
                writeStatusDetail(statusDetail, status.detail)
                // A status with an empty id or name leaves the current device fields unchanged, so
                // the last known device stays shown.
                if (status.deviceId.isNotEmpty()) writeCurrentDeviceId(currentDeviceId, status.deviceId)
                if (status.deviceName.isNotEmpty()) writeCurrentDeviceName(currentDeviceName, status.deviceName)
            }
            // On this failure the binding, the service and the screen state are all reset
            // together, so none of them keeps the rejected device.
            service.onNoRtkData("rtk_screen") { name ->
                binding.clear()
                service.setBound("", "")
                writeBoundId(boundId, "")
                writeBoundName(boundName, "")
                // The message is kept in errorMsg as well as shown as a toast, so it stays on
                // screen after the toast disappears.
                writeErrorMsg(errorMsg, context.getString(R.string.rtk_no_rtk_data, name))
                Toast.makeText(context, context.getString(R.string.rtk_no_rtk_data, name), Toast.LENGTH_LONG).show()
            }
            service.onInvalidDevice("rtk_screen") { name ->
                binding.clear()
                service.setBound("", "")
                writeBoundId(boundId, "")
                writeBoundName(boundName, "")
                writeErrorMsg(errorMsg, context.getString(R.string.rtk_invalid_device, name))
                Toast.makeText(context, context.getString(R.string.rtk_invalid_device, name), Toast.LENGTH_LONG).show()
            }

            // Removal uses the same "rtk_screen" key as the registrations above, so the keys must
            // stay identical.
            disposableEffectScope.onDispose {
                service.removeCallbacks("rtk_screen")
            }
        }
