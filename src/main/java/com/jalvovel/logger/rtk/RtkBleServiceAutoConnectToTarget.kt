package com.jalvovel.logger.rtk

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 自动连接绑定设备：已连接且数据新鲜则直接返回，否则扫描目标 MAC 并连接，失败且仍绑定时重试一次。
 */
internal suspend fun RtkBleService.autoConnectToTarget(targetId: String): Boolean {
    // Normalise so lowercase or padded input still matches the MAC pattern; an invalid id also
    // clears the binding.
    val mac = targetId.trim().uppercase(Locale.US)
    if (mac.isEmpty() || !RtkBleService.MAC_REGEX.matches(mac)) {
        boundId = ""
        boundName = ""
        return false
    }

    val recentData = getDataAgeMs()
    // Data counts as fresh only if its age is 0 to 2999 ms; a negative age falls outside the range
    // and forces a rescan.
    if (isConnected() && recentData in 0..2999) return true

    val name = boundName.ifEmpty { lastDeviceName }
    val scanned = scanAndFind(mac, 9_000L) ?: run {
        Log.w("RtkBleService", "autoConnect: bound device not found ($targetId)")
        return false
    }
    stopScan()
    delay(500)
    reconnectCount++
    try {
        connect(scanned.address, scanned.name.ifEmpty { name })
    } catch (e: Exception) {
        Log.w("RtkBleService", "autoConnect scan-connect failed: ${e.message}")
    }
    // Retry once, and only while a binding remains; a cleared boundId stops here.
    if (isConnected() || boundId.isEmpty()) return isConnected()

    delay(800)
    try {
        connect(scanned.address, scanned.name.ifEmpty { name })
    } catch (e: Exception) {
        Log.w("RtkBleService", "autoConnect scan-connect retry failed: ${e.message}")
    }
    return isConnected()
}
