package com.jalvovel.logger.rtk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 主动连接一台指定设备。
 *
 * @param deviceId BLE MAC
 * @param deviceName 设备名
 * @return Boolean —— true 表示在超时内连接成功
 */
@SuppressLint("MissingPermission")
internal suspend fun RtkBleService.connectToDevice(deviceId: String, deviceName: String?): Boolean {
    val mac = deviceId.trim().uppercase(Locale.US)
    if (!RtkBleService.MAC_REGEX.matches(mac)) {
        updateStatus(RtkConnState.ERROR, "设备地址无效（仅支持 BLE MAC）：$deviceId")
        return false
    }
    if (!isBleSupported) {
        updateStatus(RtkConnState.ERROR, "本机不支持低功耗蓝牙")
        return false
    }
    val ad = adapter
    if (ad == null || !ad.isEnabled) {
        updateStatus(RtkConnState.ERROR, "蓝牙未开启，请先开启蓝牙")
        return false
    }

    // Drop any scan and previous GATT before resetting state, so the old link cannot feed the new
    // session.
    stopScanInternal()
    closeGatt()

    lastDeviceId = mac
    lastDeviceName = deviceName
    connectedAt = System.currentTimeMillis()
    lastDataAt = 0L
    frameCount = 0L
    rawBytes = 0L
    commandSent = false
    parser.reset()
    fix = RtkFix()
    firstFrameSeen = false
    firstFrameDeferred = null
    observationJob?.cancel()
    observationJob = null

    updateStatus(RtkConnState.CONNECTING, "正在连接…", mac, deviceName)

    val deferred = CompletableDeferred<Boolean>()
    // Published before connectGatt so the callback has a deferred to complete.
    connectDeferred = deferred
    val device: BluetoothDevice = try {
        ad.getRemoteDevice(mac)
    } catch (e: Exception) {
        Log.w("RtkBleService", "getRemoteDevice failed: ${e.message}")
        failConnect("设备地址无效：$mac")
        return false
    }

    val g = try {
        // false requests a direct connect; TRANSPORT_LE keeps a dual-mode device from using
        // classic Bluetooth.
        device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    } catch (e: SecurityException) {
        Log.w("RtkBleService", "connectGatt denied: ${e.message}")
        failConnect("缺少蓝牙连接权限，请在系统设置中授予")
        null
    } catch (e: Exception) {
        Log.w("RtkBleService", "connectGatt failed: ${e.message}")
        failConnect("连接失败：${e.message}")
        null
    } ?: return false

    gatt = g
    // After 15 s the null from the timeout becomes false.
    val ok = withTimeoutOrNull(15_000L) { deferred.await() } ?: false
    if (!ok) {
        Log.w("RtkBleService", "connect timeout/failed for $mac")
        // Keep a more specific error already reported, such as one from failConnect.
        if (status.state != RtkConnState.ERROR) {
            updateStatus(RtkConnState.ERROR, "连接失败：请确认 RTK 设备已开机、在附近且未被其它手机占用")
        }
        closeGatt()
    }
    return ok
}
