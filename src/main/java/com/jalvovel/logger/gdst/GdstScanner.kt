/*
 * Scans BLE advertisements without connecting, and reports each device whose merged advertisement
 * data decodes to a GDST status. scan() starts an unfiltered low-latency scan. Each result is
 * merged into a per-MAC buffer through GdstAdvDecoder, and decoded items are posted to the
 * listener on the main looper. stopScan() cancels the auto-stop timer, drops the listener and
 * halts the scan. readBySn() wraps scan() in a suspending call that resumes once, with the first
 * status whose SN matches or with null, and refuses to start while another scan is running.
 */
package com.jalvovel.logger.gdst

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * BLE 扫描器：只扫描广播数据，不连接设备。
 * 因此没有 connect()/read()，只有 scan()/readBySn()。
 */
class GdstScanner(context: Context) {

    private val appContext = context.applicationContext
    private val bluetoothManager =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Read from the manager on every access rather than cached.
     */
    private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter
    private val mainHandler = Handler(Looper.getMainLooper())

    private var scanner: BluetoothLeScanner? = null
    private var listener: ((GdstScanItem) -> Unit)? = null
    private var scanning = false
    private var stopRunnable: Runnable? = null

    /**
     * One accumulation buffer per MAC, so data split over several advertisement packets can be
     * joined; it is cleared when each scan starts.
     */
    private val buffers = HashMap<String, ByteArray>()

    /** 最近一次用户可读的失败原因（需要蓝牙 / 没权限 / 扫描失败…） */
    var lastError: String = ""
        private set

    fun isBleAvailable(): Boolean =
        bluetoothManager != null &&
            appContext.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * Reading isEnabled can throw SecurityException when permission is missing, and that case is
     * reported as off.
     */
    fun isBluetoothEnabled(): Boolean = try { adapter?.isEnabled == true } catch (_: SecurityException) { false }

    val isScanning: Boolean get() = scanning

    // ==================== 广播扫描 ====================

    /**
     * LOW_LATENCY + CALLBACK_TYPE_ALL_MATCHES：持续上报，不设过滤，包含无名设备。
     * @param durationMs 自动停止窗口；<= 0 = 由调用方手动 stopScan
     */
    fun scan(onFound: (GdstScanItem) -> Unit, durationMs: Long = 15_000L) {
        // A second call while scanning is ignored, keeping the first listener and timer and
        // leaving lastError unchanged.
        if (scanning) return
        lastError = ""
        if (!isBleAvailable()) { lastError = "本机不支持低功耗蓝牙"; return }
        val btAdapter = adapter
        if (btAdapter == null || !btAdapter.isEnabled) { lastError = "蓝牙未开启，请先开启蓝牙"; return }

        buffers.clear()
        listener = onFound
        // Set before startScan so each failure branch resets it; readBySn checks it right after
        // scan() returns to learn whether the scan started.
        scanning = true

        try {
            scanner = btAdapter.bluetoothLeScanner
            if (scanner == null) {
                lastError = "无法获取 BLE 扫描器"
                scanning = false
                return
            }
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
            scanner?.startScan(null, settings, scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "startScan denied: ${e.message}")
            lastError = "缺少蓝牙扫描权限"
            scanning = false
            return
        } catch (e: Exception) {
            Log.w(TAG, "startScan failed: ${e.message}")
            lastError = "BLE 扫描失败：${e.message}"
            scanning = false
            return
        }

        // With durationMs <= 0 no timer is posted; with the default 15000 the scan stops after 15
        // s.
        if (durationMs > 0) {
            // The runnable clears its own reference first, so the stopScan it calls has no pending
            // callback to remove.
            val r = Runnable { stopRunnable = null; stopScan() }
            stopRunnable = r
            mainHandler.postDelayed(r, durationMs)
        }
    }

    fun stopScan() {
        stopRunnable?.let { mainHandler.removeCallbacks(it) }
        stopRunnable = null
        // Cleared even when not scanning, so items already posted but not yet run find a null
        // listener and are dropped.
        listener = null
        if (!scanning) return
        scanning = false
        try { scanner?.stopScan(scanCallback) } catch (e: SecurityException) {
            Log.w(TAG, "stopScan denied: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "stopScan failed: ${e.message}")
        }
        scanner = null
    }

    /**
     * 复核校验：扫描直到发现 SN=[snHex] 的设备或超时。
     * @return 命中则返回该聚合状态，否则 null。
     */
    suspend fun readBySn(snHex: String, timeoutMs: Long = 20_000L): GdstStatus? {
        val target = snHex.trim().uppercase(Locale.US)
        if (target.isEmpty()) return null
        // 已有扫描进行中时不接管它（否则结束时会停掉别人的扫描）
        if (scanning) { lastError = "已有扫描进行中，请稍后再试"; return null }
        return suspendCancellableCoroutine { cont ->
            var done = false
            // The done flag lets the match, cancellation and fallback timeout resume the
            // continuation at most once; stopScan runs before the resume.
            fun finish(result: GdstStatus?) {
                if (done) return
                done = true
                stopScan()
                cont.resume(result)
            }
            // Matching compares uppercase forms, so a trimmed target " ab12 " becomes "AB12" and
            // matches SN "Ab12"; timeoutMs also serves as the scan's own auto-stop.
            scan({ item ->
                if (!done && item.status.sn.uppercase(Locale.US) == target) finish(item.status)
            }, durationMs = timeoutMs)
            // If scan refuses to start, it ends at once with null and lastError keeps the reason.
            if (!scanning) { finish(null); return@suspendCancellableCoroutine }
            // 调用方取消时立即停止扫描
            cont.invokeOnCancellation { mainHandler.post { finish(null) } }
            // 我们自身的兜底超时（比底层 scan 超时略长一点保证 finish 一定调用）；扫描中途失败时保留失败原因
            mainHandler.postDelayed({ if (!done) { lastError = lastError.ifEmpty { "附近未发现 SN=$target 的设备" }; finish(null) } }, timeoutMs + 500)
        }
    }

    /**
     * Both callbacks hand work to the main handler, so the listener and stopScan run on the main
     * looper.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            // This is null for an empty or missing record, no device, an incomplete identity, or a
            // failed decode, so a device appears only once its merged packets decode.
            val item = parseScanResult(result) ?: return
            mainHandler.post { listener?.invoke(item) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "onScanFailed code=$errorCode")
            mainHandler.post {
                // The error code is kept for the caller, and stopScan then drops the listener.
                lastError = "BLE 扫描失败（code=$errorCode）"
                stopScan()
            }
        }
    }

    private fun parseScanResult(result: ScanResult): GdstScanItem? {
        val data = result.scanRecord?.bytes ?: return null
        if (data.isEmpty()) return null
        val device = result.device ?: return null
        val mac = device.address

        // 聚合：同一 MAC 跨包拼齐完整载荷
        val buf = buffers.getOrPut(mac) { GdstAdvDecoder.newBuffer() }
        // The buffer persists across packets from the same MAC until the next scan clears all
        // buffers.
        GdstAdvDecoder.absorbAd(data, buf)
        if (!GdstAdvDecoder.hasIdentity(buf)) return null
        val status = GdstAdvDecoder.decodeStatus(buf, mac) ?: return null

        // Reading the name can throw SecurityException without permission, and an empty name is
        // used then.
        val name = try { device.name ?: "" } catch (_: SecurityException) { "" }
        return GdstScanItem(mac, name, result.rssi, status)
    }

    companion object {
        private const val TAG = "GdstScanner"
    }
}
