package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkConnState
import com.jalvovel.logger.rtk.RtkDevice
import com.jalvovel.logger.rtk.RtkFix
import com.jalvovel.logger.rtk.RtkPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    if (!RtkPermissions.hasPermissions(context)) {
        setErrorMsg(errorMsg, context.getString(R.string.rtk_permission_denied))
        return
    }
    if (!service.isBluetoothEnabled) {
        setErrorMsg(errorMsg, context.getString(R.string.rtk_ble_disabled))
        return
    }
    setDevices(devices, emptyList())
    setScanning(scanning, true)
    setErrorMsg(errorMsg, "")
    // Devices are matched by address, ignoring case. A later sighting replaces the earlier entry,
    // so each address appears once.
    service.scan(onFound = { d ->
        val cur = getDevices(devices).toMutableList()
        val idx = cur.indexOfFirst { it.address.equals(d.address, ignoreCase = true) }
        if (idx >= 0) cur[idx] = d else cur.add(d)
        setDevices(devices, cur)
    }, durationMs = 8000L)
    // The wait is 300 ms longer than the 8000 ms scan window, so scan results are complete before
    // they are sorted.
    scope.launch {
        // Wait until the scan window is over, then try the bound device directly.
        delay(8_300)
        setScanning(scanning, false)
        setDevices(devices, getDevices(devices).sortedByDescending { it.rssi })
        // If the scan already led to a connection, the direct attempt is skipped.
        if (service.isConnected) return@launch

        val targetId = binding.deviceId
        if (targetId.isEmpty()) return@launch

        setScanning(scanning, true)
        setStatusDetail(statusDetail, context.getString(R.string.rtk_direct_connecting))
        val ok = service.autoConnect(targetId)
        setScanning(scanning, false)

        if (!ok) {
            val st = service.status
            // The service's own detail is shown only when it reports ERROR with a non-empty
            // message.
            setErrorMsg(
                errorMsg,
                if (st.state == RtkConnState.ERROR && st.detail.isNotEmpty()) st.detail
                else context.getString(R.string.rtk_auto_connect_failed),
            )
            Toast.makeText(context, getErrorMsg(errorMsg), Toast.LENGTH_SHORT).show()
        } else {
            // If the service reports no name, the stored binding name is kept.
            val deviceName = service.status.deviceName.ifEmpty { binding.deviceName }
            binding.save(targetId, deviceName)
            service.setBound(targetId, deviceName)
            setBoundId(boundId, targetId)
            setBoundName(boundName, deviceName)
        }
    }
}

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
    // The flag is set before the checks below, so even an early return leaves the session marked
    // as started and later calls do nothing.
    if (getSessionStarted(sessionStarted)) return
    setSessionStarted(sessionStarted, true)

    if (!RtkPermissions.isBleSupported(context)) {
        setErrorMsg(errorMsg, context.getString(R.string.rtk_ble_unsupported))
        return
    }
    if (!service.isBluetoothEnabled) {
        setErrorMsg(errorMsg, context.getString(R.string.rtk_ble_disabled))
        return
    }

    val deviceId = binding.deviceId
    val deviceName = binding.deviceName
    setBoundId(boundId, deviceId)
    setBoundName(boundName, deviceName)
    if (deviceId.isNotEmpty()) service.setBound(deviceId, deviceName)

    setLatestFix(latestFix, service.fix)
    // An existing connection that still delivers fresh data is reused as is.
    val ageMs = service.dataAgeMs
    // A negative age counts as not fresh. Data under 3000 ms old means the link is live.
    if (service.isConnected && ageMs >= 0 && ageMs < 3_000) {
        setConnected(connected, true)
        setStatusDetail(statusDetail, context.getString(R.string.rtk_connected_receiving))
        return
    }

    if (deviceId.isNotEmpty()) {
        setScanning(scanning, true)
        setStatusDetail(statusDetail, context.getString(R.string.rtk_direct_connecting))
        scope.launch {
            // Any exception from connect counts as a failed attempt and leads to the scan
            // fallback.
            val ok = try {
                val connectedService = service.connect(deviceId, deviceName)
                connectedService
            } catch (e: Exception) {
                false
            }
            if (ok) {
                val finalName = service.status.deviceName.ifEmpty { deviceName }
                binding.save(deviceId, finalName)
                service.setBound(deviceId, finalName)
                setBoundId(boundId, deviceId)
                setBoundName(boundName, finalName)
                setConnected(connected, true)
                setScanning(scanning, false)
            } else {
                setScanning(scanning, false)
                // The scan retries the bound device with autoConnect once the scan window ends.
                startScan(
                    context, service, scope, errorMsg, devices, scanning,
                    binding, statusDetail, boundId, boundName,
                )
            }
        }
    } else {
        startScan(
            context, service, scope, errorMsg, devices, scanning,
            binding, statusDetail, boundId, boundName,
        )
    }
}
