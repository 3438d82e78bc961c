/*
 * Keeps one process-wide link to an RTK receiver over Bluetooth LE, from scanning through GATT
 * setup to parsed position fixes sent to keyed listeners. A connect resets the per-link counters
 * and opens GATT, and then the GATT callbacks take over: the MTU request leads to service
 * discovery, then a check that the services look like an RTK device, then characteristic
 * selection, one-at-a-time CCCD writes and the LOGLIST command. The suspend connect calls wait on
 * connectDeferred, which markConnected or closeGatt completes. Once connected, notification bytes
 * go through handleData into the parser. A 5-second watchdog reconnects to lastDeviceId when data
 * goes stale.
 */
package com.jalvovel.logger.rtk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * RTK BLE GNSS 蓝牙服务：扫描、连接、GATT notify 订阅、帧缓冲、
 * 定位事件监听、前台保活、心跳 & 自动断线重连看门狗。
 */
class RtkBleService private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "RtkBleService"

        /**
         * Used both as the default scan length and as the autoConnect search window.
         */
        private const val DEFAULT_SCAN_MS = 10_000L

        /**
         * Standard Client Characteristic Configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it turns on notifications for its characteristic.
         */
        private const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"
        private const val SERVICE_FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb"
        private const val CHAR_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb"
        private const val CHAR_FFF4 = "0000fff4-0000-1000-8000-00805f9b34fb"
        /**
         * Asked for in onConnectionStateChange; service discovery starts from onMtuChanged
         * whatever MTU the stack grants.
         */
        private const val TARGET_MTU = 247
        /**
         * Counted from the moment the link comes up; the discovery-timeout runnable closes GATT if
         * the state is still not CONNECTED by then.
         */
        private const val SERVICE_DISCOVERY_TIMEOUT_MS = 8_000L
        /**
         * Caps how long connect and connectToDevice wait on connectDeferred.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        /** 连接后观察是否收到 A44 帧的时长。 */
        private const val RTK_DATA_OBSERVE_MS = 2_800L

        /**
         * Sent once per link to the chosen write characteristic as US-ASCII bytes, guarded by
         * commandSent.
         */
        private const val LOGLIST_COMMAND = "@GNSS,SET,DEVICE.LOGLIST,GGA:1000|GSA:1000|GSV:5000|ZDA:1000|GST:1000\r\n"

        /**
         * Accepts exactly six colon-separated hex pairs, e.g. "AA:BB:CC:DD:EE:FF"; callers trim
         * and upper-case the input before matching.
         */
        private val MAC_REGEX = Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$")

        @Volatile
        private var instance: RtkBleService? = null

        /**
         * Double-checked locking on the volatile field, so concurrent first calls build a single
         * instance, and it keeps the application context so no Activity is retained.
         */
        fun getInstance(context: Context): RtkBleService =
            instance ?: synchronized(this) {
                instance ?: RtkBleService(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Scan results, GATT events, timeouts and watchdog ticks are all posted here, so the mutable
     * fields below are changed from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager: BluetoothManager? =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    /**
     * Receives every notification chunk in handleData and returns whole frames; it is reset
     * whenever a new link is set up or the service disconnects.
     */
    private val parser = A44FrameParser()

    /** 最新一帧定位数据。 */
    var fix: RtkFix = RtkFix(); private set

    /** 连接状态（异步推送）。 */
    var status: RtkStatus = RtkStatus(); private set

    /**
     * Each map is keyed by caller-chosen strings, so registering the same key again replaces the
     * callback. The linked map keeps registration order for delivery.
     */
    private val fixListeners = linkedMapOf<String, (RtkFix) -> Unit>()
    private val statusListeners = linkedMapOf<String, (RtkStatus) -> Unit>()
    private val invalidDeviceListeners = linkedMapOf<String, (String) -> Unit>()
    private val noRtkDataListeners = linkedMapOf<String, (String) -> Unit>()

    /**
     * Non-null only while a scan is running; stopScanInternal nulls it after stopping the scan.
     */
    private var scanner: BluetoothLeScanner? = null
    private var scanListener: ((RtkDevice) -> Unit)? = null
    /**
     * The pending auto-stop of the current scan; kept so a new scan or stopScan can cancel it.
     */
    private var scanStopRunnable: Runnable? = null
    /**
     * The 2.8-second wait for the first frame, started by startObservation; cancelled by closeGatt
     * or a new observation.
     */
    private var observationJob: Job? = null
    /**
     * Completed by handleData on the first matching chunk; awaitFirstFrame installs and clears it.
     */
    private var firstFrameDeferred: CompletableDeferred<Unit>? = null
    private var firstFrameSeen = false
    private var discoveryTimeoutRunnable: Runnable? = null

    /**
     * The current GATT client. Every callback compares its argument with this field and ignores
     * events from a client that has since been closed or replaced.
     */
    private var gatt: BluetoothGatt? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * All notifiable characteristics found on the device. They are all subscribed, and incoming
     * data is accepted only from these UUIDs.
     */
    private val notifyCharacteristics = ArrayList<BluetoothGattCharacteristic>()
    private val writeCharacteristics = ArrayList<BluetoothGattCharacteristic>()
    /**
     * The single characteristic that receives LOGLIST; see findCharacteristics for the preference
     * order.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /** CCCD 待写队列：GATT 同一时刻只允许一个未完成的操作。 */
    private val pendingCccds = ArrayDeque<BluetoothGattDescriptor>()
    /**
     * Set only after the stack accepts the LOGLIST write, so later attempts from markConnected or
     * onDescriptorWrite become no-ops.
     */
    private var commandSent = false
    /**
     * The result a pending connect is waiting for; completeConnect clears it so it is completed at
     * most once.
     */
    private var connectDeferred: CompletableDeferred<Boolean>? = null
    /**
     * Runs on the main dispatcher so coroutines touch the same fields as the Handler callbacks;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Wall-clock time of the last notification chunk, 0 when none has arrived on this link;
     * dataAgeMs is derived from it.
     */
    private var lastDataAt: Long = 0L
    private var frameCount: Long = 0L
    private var rawBytes: Long = 0L
    private var connectedAt: Long = 0L

    private var watchdogRunnable: Runnable? = null
    /**
     * Counts consecutive stale watchdog ticks that launched a reconnect; reset when frames are
     * parsed or a fresh watchdog starts.
     */
    private var watchdogFails = 0
    /**
     * Lets startWatchdog tell a restart during a watchdog-driven reconnect from a fresh start, and
     * stops a tick that was already posted.
     */
    private var watchdogActive = false

    /** 已绑定的目标设备 MAC，空表示未绑定。 */
    var boundId: String = ""; private set
    /** 已绑定设备名。 */
    var boundName: String = ""; private set

    /** 最近一次连接目标（看门狗重连使用）。 */
    private var lastDeviceId: String = ""
    private var lastDeviceName: String = ""
    /**
     * Incremented by watchdog reconnects and by autoConnectToTarget, never reset here.
     */
    var reconnectCount: Int = 0; private set

    /**
     * Rolling history of parsed fixes; handleData trims it to the newest 300.
     */
    private val recentFixes = ArrayDeque<RtkFix>(300)

    /**
     * Requires both a BluetoothManager service and the LE hardware feature.
     */
    fun isBleSupported(): Boolean =
        bluetoothManager != null &&
            appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * A revoked Bluetooth permission is reported as disabled instead of throwing.
     */
    val isBluetoothEnabled: Boolean
        get() = try {
            adapter?.isEnabled == true
        } catch (e: SecurityException) {
            Log.w(TAG, "isBluetoothEnabled denied: ${e.message}")
            false
        }

    /**
     * Needs both an open client and the CONNECTED state, because CONNECTING also has a client
     * while services are being discovered.
     */
    val isConnected: Boolean
        get() = gatt != null && status.state == RtkConnState.CONNECTED

    /**
     * Gives -1 before any data on this link; otherwise the elapsed milliseconds, e.g. data at 10
     * 000 and now 12 500 gives 2 500.
     */
    val dataAgeMs: Long
        get() = if (lastDataAt == 0L) -1L else System.currentTimeMillis() - lastDataAt

    /**
     * Returns a copy, so callers can iterate while new frames arrive.
     */
    fun getRecentFixes(): List<RtkFix> = recentFixes.toList()

    /**
     * Normalizes before checking, so " aa:bb:cc:dd:ee:ff " binds as "AA:BB:CC:DD:EE:FF". An
     * invalid id clears the binding but leaves lastDeviceId unchanged.
     */
    fun setBound(id: String, name: String) {
        val trimmed = id.trim().uppercase(Locale.US)
        if (!MAC_REGEX.matches(trimmed)) {
            boundId = ""
            boundName = ""
            return
        }
        boundId = trimmed
        boundName = name
        // Also becomes the watchdog's reconnect target.
        lastDeviceId = trimmed
        lastDeviceName = name
    }

    fun onFix(key: String, callback: (RtkFix) -> Unit) {
        fixListeners[key] = callback
    }

    fun onStatus(key: String, callback: (RtkStatus) -> Unit) {
        statusListeners[key] = callback
    }

    fun onInvalidDevice(key: String, callback: (String) -> Unit) {
        invalidDeviceListeners[key] = callback
    }

    fun onNoRtkData(key: String, callback: (String) -> Unit) {
        noRtkDataListeners[key] = callback
    }

    /**
     * Removes the key from all four maps at once, so one key per caller is enough to unregister
     * everything.
     */
    fun off(key: String) {
        fixListeners.remove(key)
        statusListeners.remove(key)
        invalidDeviceListeners.remove(key)
        noRtkDataListeners.remove(key)
    }

    private fun emitFix() {
        val f = fix
        // Iterates a snapshot so a listener may call off or register another listener without
        // disturbing the loop.
        fixListeners.values.toList().forEach { it(f) }
    }

    private fun emitStatus() {
        val s = status
        statusListeners.values.toList().forEach { it(s) }
    }

    private fun emitInvalidDevice(deviceName: String) {
        // Listeners always get a non-empty label.
        val label = deviceName.ifEmpty { "未知设备" }
        invalidDeviceListeners.values.toList().forEach { it(label) }
    }

    private fun emitNoRtkData(deviceName: String) {
        val label = deviceName.ifEmpty { "未知设备" }
        noRtkDataListeners.values.toList().forEach { it(label) }
    }

    /**
     * Each null argument keeps the current field, so a field is cleared by passing "" as
     * disconnect does. Every call notifies status listeners, even when nothing changed.
     */
    private fun updateStatus(
        state: RtkConnState? = null,
        detail: String? = null,
        deviceId: String? = null,
        deviceName: String? = null
    ) {
        status = status.copy(
            state = state ?: status.state,
            detail = detail ?: status.detail,
            deviceId = deviceId ?: status.deviceId,
            deviceName = deviceName ?: status.deviceName
        )
        emitStatus()
    }

    /**
     * 扫描附近有名称的蓝牙设备，结果在主线程回调给 onFound。
     */
    @SuppressLint("MissingPermission")
    fun scan(onFound: (RtkDevice) -> Unit, durationMs: Long = DEFAULT_SCAN_MS) {
        // Each failure leaves the service in ERROR with a message for the user, and no scan is
        // started.
        if (!isBleSupported()) {
            updateStatus(RtkConnState.ERROR, "本机不支持低功耗蓝牙")
            return
        }
        val btAdapter = adapter
        if (btAdapter == null || !btAdapter.isEnabled) {
            updateStatus(RtkConnState.ERROR, "蓝牙未开启，请先开启蓝牙")
            return
        }
        // Cancels any earlier scan and its timer first, so only one scan and one listener are
        // active.
        stopScanInternal()
        scanListener = onFound
        updateStatus(RtkConnState.SCANNING, "正在扫描附近蓝牙设备…")
        try {
            scanner = btAdapter.bluetoothLeScanner
            if (scanner == null) {
                updateStatus(RtkConnState.ERROR, "无法获取 BLE 扫描器")
                return
            }
            // Results come to scanCallback, which forwards named devices to scanListener on the
            // main thread.
            scanner?.startScan(scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "startScan denied: ${e.message}")
            updateStatus(RtkConnState.ERROR, "缺少蓝牙扫描权限，请在系统设置中授予")
            stopScanInternal()
            return
        } catch (e: Exception) {
            Log.w(TAG, "startScan failed: ${e.message}")
            updateStatus(RtkConnState.ERROR, "BLE 扫描失败：${e.message}")
            stopScanInternal()
            return
        }
        // Auto-stop after durationMs; it returns to IDLE only if nothing else, such as a connect,
        // has changed the state meanwhile.
        val r = Runnable {
            scanStopRunnable = null
            stopScan()
            if (status.state == RtkConnState.SCANNING) {
                updateStatus(RtkConnState.IDLE, "扫描结束")
            }
        }
        scanStopRunnable = r
        mainHandler.postDelayed(r, durationMs)
    }

    /** 停止扫描。 */
    fun stopScan() {
        stopScanInternal()
        if (status.state == RtkConnState.SCANNING) {
            updateStatus(RtkConnState.IDLE, "已停止扫描")
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScanInternal() {
        // Clearing scanListener here also drops any result still queued on the main thread,
        // because the posted lambda reads the field when it runs.
        scanStopRunnable?.let { mainHandler.removeCallbacks(it) }
        scanStopRunnable = null
        scanListener = null
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "stopScan denied: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "stopScan failed: ${e.message}")
        }
        scanner = null
    }

    /**
     * 按 MAC 地址查找目标 RTK 设备（只匹配指定地址，不匹配广播名）。
     */
    @SuppressLint("MissingPermission")
    private suspend fun scanAndFind(deviceId: String, timeoutMs: Long): RtkDevice? {
        // Matches only the device address, so a renamed or nameless advertiser cannot stand in for
        // the target. Devices without a name never reach here because scanCallback drops them.
        val normalizedId = deviceId.trim().uppercase(Locale.US)
        if (!MAC_REGEX.matches(normalizedId)) return null
        val found = CompletableDeferred<RtkDevice?>()
        scan({ dev ->
            if (!found.isCompleted && dev.address.equals(normalizedId, ignoreCase = true)) {
                found.complete(dev)
            }
        }, timeoutMs)
        // The extra 500 ms lets the scan's own timeout finish first; a null result means not found
        // within the window.
        val device = withTimeoutOrNull(timeoutMs + 500) { found.await() }
        // Stops scanning as soon as the device is found, without waiting for the timer.
        stopScanInternal()
        return device
    }

    /**
     * 按 MAC 地址连接 RTK 设备。
     */
    @SuppressLint("MissingPermission")
    suspend fun connect(deviceId: String, deviceName: String = ""): Boolean =
        withContext(Dispatchers.Main) {
            // Runs on the main thread so it shares state with the GATT callbacks, which post
            // there.
            val target = deviceId.trim().uppercase(Locale.US)
            if (!MAC_REGEX.matches(target)) {
                updateStatus(RtkConnState.ERROR, "设备地址无效")
                return@withContext false
            }
            val btAdapter = adapter
            if (!isBleSupported() || btAdapter == null || !btAdapter.isEnabled) {
                updateStatus(RtkConnState.ERROR, "蓝牙未开启，请先开启蓝牙")
                return@withContext false
            }
            // Tears down any earlier link, which also completes a previous waiter with false,
            // before the per-link counters are reset.
            stopScanInternal()
            closeGatt()
            parser.reset()
            commandSent = false
            firstFrameSeen = false
            lastDataAt = 0L
            frameCount = 0L
            rawBytes = 0L
            lastDeviceId = target
            lastDeviceName = deviceName
            updateStatus(RtkConnState.CONNECTING, "正在连接 RTK 设备…", target, deviceName)
            val deferred = CompletableDeferred<Boolean>()
            connectDeferred = deferred
            try {
                val device = btAdapter.getRemoteDevice(target)
                // The TRANSPORT_LE overload exists from API 23; older versions let the stack
                // choose the transport.
                gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                } else {
                    device.connectGatt(appContext, false, gattCallback)
                }
            } catch (e: SecurityException) {
                Log.w(TAG, "connectGatt denied: ${e.message}")
                failConnect("缺少蓝牙连接权限，请在系统设置中授予")
                return@withContext false
            } catch (e: Exception) {
                Log.w(TAG, "connectGatt failed: ${e.message}")
                failConnect("连接失败：${e.message}")
                return@withContext false
            }
            if (gatt == null) {
                failConnect("连接失败，请重试或靠近 RTK 设备后再连接")
                return@withContext false
            }
            // Completed true by markConnected or false by closeGatt; a timeout also yields false.
            val ok = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { deferred.await() } ?: false
            // 超时仍未完成时收尾，避免残留 GATT
            if (!ok && connectDeferred === deferred) {
                failConnect("连接超时，请靠近 RTK 设备后重试")
            }
            ok
        }

    @SuppressLint("MissingPermission")
    suspend fun autoConnect(targetId: String = boundId): Boolean =
        withContext(Dispatchers.Main) {
            // Returns true at once if already connected to the same address; otherwise it requires
            // the device to be seen in a scan before connecting.
            val target = targetId.trim().uppercase(Locale.US)
            if (!MAC_REGEX.matches(target)) return@withContext false
            if (isConnected && status.deviceId == target) return@withContext true
            val device = scanAndFind(target, DEFAULT_SCAN_MS)
            if (device == null) {
                updateStatus(RtkConnState.ERROR, "未找到已绑定的 RTK 设备")
                return@withContext false
            }
            // The bound name is used only when the target is the bound device; otherwise the last
            // name used for a connection.
            connect(target, if (target == boundId) boundName else lastDeviceName)
        }

    /**
     * 主动连接一台指定设备。
     *
     * @param deviceId BLE MAC
     * @param deviceName 设备名
     * @return Boolean —— true 表示在超时内连接成功
     */
    @SuppressLint("MissingPermission")
    internal suspend fun connectToDevice(deviceId: String, deviceName: String?): Boolean {
        // Similar to connect but also clears the current fix and observation state, stamps
        // connectedAt and does not switch dispatchers, so it relies on the caller's context.
        val mac = deviceId.trim().uppercase(Locale.US)
        if (!MAC_REGEX.matches(mac)) {
            updateStatus(RtkConnState.ERROR, "设备地址无效（仅支持 BLE MAC）：$deviceId")
            return false
        }
        if (!isBleSupported()) {
            updateStatus(RtkConnState.ERROR, "本机不支持低功耗蓝牙")
            return false
        }
        val ad = adapter
        if (ad == null || !ad.isEnabled) {
            updateStatus(RtkConnState.ERROR, "蓝牙未开启，请先开启蓝牙")
            return false
        }

        stopScanInternal()
        closeGatt()

        lastDeviceId = mac
        lastDeviceName = deviceName.orEmpty()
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
        connectDeferred = deferred
        val device: BluetoothDevice = try {
            ad.getRemoteDevice(mac)
        } catch (e: Exception) {
            Log.w(TAG, "getRemoteDevice failed: ${e.message}")
            failConnect("设备地址无效：$mac")
            return false
        }

        val g = try {
            // Always requests the LE transport.
            device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            Log.w(TAG, "connectGatt denied: ${e.message}")
            failConnect("缺少蓝牙连接权限，请在系统设置中授予")
            null
        } catch (e: Exception) {
            Log.w(TAG, "connectGatt failed: ${e.message}")
            failConnect("连接失败：${e.message}")
            null
        } ?: return false

        gatt = g
        val ok = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { deferred.await() } ?: false
        // Keeps a more specific ERROR message set during the attempt and only adds the generic one
        // if no error was reported.
        if (!ok) {
            Log.w(TAG, "connect timeout/failed for $mac")
            if (status.state != RtkConnState.ERROR) {
                updateStatus(RtkConnState.ERROR, "连接失败：请确认 RTK 设备已开机、在附近且未被其它手机占用")
            }
            closeGatt()
        }
        return ok
    }

    /**
     * 自动连接绑定设备：已连接且数据新鲜则直接返回，否则扫描目标 MAC 并连接，失败且仍绑定时重试一次。
     */
    internal suspend fun autoConnectToTarget(targetId: String): Boolean {
        // An empty or malformed target clears the binding instead of attempting a scan.
        val mac = targetId.trim().uppercase(Locale.US)
        if (mac.isEmpty() || !MAC_REGEX.matches(mac)) {
            boundId = ""
            boundName = ""
            return false
        }

        val recentData = dataAgeMs
        // Data no older than 2 999 ms counts as fresh; the -1 of a link that has had no data fails
        // this check and forces a rescan.
        if (isConnected && recentData in 0..2999) return true

        val name = boundName.ifEmpty { lastDeviceName }
        // Scans up to 9 s for the exact address; not found returns false without changing the
        // status.
        val scanned = scanAndFind(mac, 9_000L) ?: run {
            Log.w(TAG, "autoConnect: bound device not found ($targetId)")
            return false
        }
        // The 500 ms pause after stopping the scan separates it from the connection attempt.
        stopScan()
        delay(500)
        reconnectCount++
        try {
            // Prefers the name from the scan and falls back to the bound or last name.
            connect(scanned.address, scanned.name.ifEmpty { name })
        } catch (e: Exception) {
            Log.w(TAG, "autoConnect scan-connect failed: ${e.message}")
        }
        // A second attempt is made only if the first failed and the device is still bound.
        if (isConnected || boundId.isEmpty()) return isConnected

        delay(800)
        try {
            connect(scanned.address, scanned.name.ifEmpty { name })
        } catch (e: Exception) {
            Log.w(TAG, "autoConnect scan-connect retry failed: ${e.message}")
        }
        return isConnected
    }

    /**
     * Order matters: the watchdog is stopped first so it cannot reconnect the link being torn
     * down, and clearing lastDeviceId leaves it nothing to reconnect to.
     */
    fun disconnect() {
        stopWatchdog()
        RtkForegroundService.stop(appContext)
        stopScanInternal()
        closeGatt()
        lastDeviceId = ""
        lastDeviceName = ""
        parser.reset()
        fix = RtkFix()
        updateStatus(RtkConnState.DISCONNECTED, "已断开", deviceId = "", deviceName = "")
        // Listeners receive the empty fix so they can clear their display.
        emitFix()
    }

    @SuppressLint("MissingPermission")
    private fun scheduleDiscoveryTimeout(g: BluetoothGatt) {
        cancelDiscoveryTimeout()
        val r = Runnable {
            discoveryTimeoutRunnable = null
            if (g === gatt && status.state != RtkConnState.CONNECTED) {
                Log.w(TAG, "service discovery timeout")
                updateStatus(RtkConnState.ERROR, "连接超时：8 秒内未发现 RTK 服务")
                closeGatt()
            }
        }
        discoveryTimeoutRunnable = r
        mainHandler.postDelayed(r, SERVICE_DISCOVERY_TIMEOUT_MS)
    }

    /**
     * Safe to call with no timer pending; it only removes and clears the stored runnable.
     */
    private fun cancelDiscoveryTimeout() {
        discoveryTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        discoveryTimeoutRunnable = null
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        cancelDiscoveryTimeout()
        observationJob?.cancel()
        observationJob = null
        firstFrameDeferred = null
        val g = gatt
        gatt = null
        notifyCharacteristic = null
        writeCharacteristic = null
        pendingCccds.clear()
        if (g != null) {
            try {
                g.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "gatt.disconnect failed: ${e.message}")
            }
            try {
                g.close()
            } catch (e: Exception) {
                Log.w(TAG, "gatt.close failed: ${e.message}")
            }
        }
        // Any connect still waiting resolves false; if markConnected already completed it,
        // connectDeferred is null and nothing happens.
        completeConnect(false)
    }

    /**
     * Takes and clears the field before completing, so a second call is a no-op.
     */
    private fun completeConnect(ok: Boolean) {
        val d = connectDeferred
        connectDeferred = null
        d?.complete(ok)
    }

    /**
     * Sets ERROR before closing, so the waiting connect returns false with this message already in
     * the status.
     */
    private fun failConnect(detail: String) {
        updateStatus(RtkConnState.ERROR, detail)
        closeGatt()
    }

    /** 收帧回调。 */
    private fun onNotificationData(uuid: UUID, value: ByteArray?) {
        val data = value ?: return
        if (data.isEmpty()) return
        if (notifyCharacteristics.isNotEmpty() && notifyCharacteristics.none { it.uuid == uuid }) return
        // The handler gets its own array, independent of any buffer the caller later reuses.
        val copy = data.copyOf()
        mainHandler.post { handleData(copy) }
    }

    /**
     * Gives 2 when any service or characteristic UUID is one of FFF0, FFF1 or FFF4, 1 when only
     * UUIDs matching isWeakRtkUuid appear, and 0 otherwise. For example, a device exposing only
     * 0000fff2-0000-1000-8000-00805f9b34fb scores 1.
     */
    private fun rtkMatchLevel(g: BluetoothGatt): Int {
        var hasStrong = false
        var hasWeak = false
        fun inspect(uuid: UUID) {
            when {
                isStrongRtkUuid(uuid) -> hasWeak = true
                isWeakRtkUuid(uuid) -> hasWeak = true
            }
        }
        g.services?.forEach { svc ->
            if (isStrongRtkUuid(svc.uuid)) hasStrong = true
            inspect(svc.uuid)
            svc.characteristics.forEach { ch ->
                if (isStrongRtkUuid(ch.uuid)) hasStrong = true
                inspect(ch.uuid)
            }
        }
        return when {
            hasStrong -> 2
            hasWeak -> 1
            else -> 0
        }
    }

    /**
     * Lower-cased text form so comparisons against the constants ignore case.
     */
    private fun uuidKey(uuid: UUID): String = uuid.toString().lowercase(Locale.US)

    private fun isStrongRtkUuid(uuid: UUID): Boolean {
        val key = uuidKey(uuid)
        return key == SERVICE_FFF0 || key == CHAR_FFF1 || key == CHAR_FFF4
    }

    /**
     * A UUID qualifies if its text starts with "fff", or if its 32 hex digits without dashes start
     * with "0000fff", e.g. 0000fff7-... matches while 0000180a-... does not.
     */
    private fun isWeakRtkUuid(uuid: UUID): Boolean {
        val key = uuidKey(uuid)
        if (key.startsWith("fff")) return true
        val compact = key.replace("-", "")
        return compact.length == 32 && compact.startsWith("0000fff")
    }

    /**
     * Rebuilds both lists from scratch on every discovery, so nothing from a previous device
     * remains.
     */
    private fun findCharacteristics(g: BluetoothGatt) {
        notifyCharacteristic = null
        writeCharacteristic = null
        notifyCharacteristics.clear()
        writeCharacteristics.clear()
        for (svc in g.services ?: return) {
            for (ch in svc.characteristics) {
                if (isNotifiable(ch)) notifyCharacteristics.add(ch)
                if (isWritable(ch)) writeCharacteristics.add(ch)
            }
        }
        // Prefers FFF4 for notifications and FFF1 for writes, falling back to the first candidate;
        // with no candidates the fields stay null.
        notifyCharacteristic =
            notifyCharacteristics.firstOrNull { isStrongRtkUuid(it.uuid) && uuidKey(it.uuid) == CHAR_FFF4 }
                ?: notifyCharacteristics.firstOrNull()
        writeCharacteristic =
            writeCharacteristics.firstOrNull { isStrongRtkUuid(it.uuid) && uuidKey(it.uuid) == CHAR_FFF1 }
                ?: writeCharacteristics.firstOrNull()
        Log.d(TAG, "characteristics: notify=${notifyCharacteristics.map { it.uuid }} write=${writeCharacteristics.map { it.uuid }}")
    }

    /**
     * True if either the NOTIFY or the INDICATE bit is set in the property mask.
     */
    private fun isNotifiable(ch: BluetoothGattCharacteristic): Boolean =
        ch.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
            BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

    /**
     * True for WRITE or WRITE_NO_RESPONSE.
     */
    private fun isWritable(ch: BluetoothGattCharacteristic): Boolean =
        ch.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

    @SuppressLint("MissingPermission")
    private fun subscribeAndFinish() {
        // Enables local notification for every notifiable characteristic, then queues their CCCDs;
        // a characteristic without a CCCD is skipped.
        val g = gatt ?: return
        if (notifyCharacteristics.isEmpty()) {
            Log.w(TAG, "no notifiable characteristic, observing data anyway")
        } else {
            for (nc in notifyCharacteristics) {
                try {
                    if (!g.setCharacteristicNotification(nc, true)) {
                        Log.w(TAG, "setCharacteristicNotification failed: ${nc.uuid}")
                    }
                    val cccd = nc.getDescriptor(UUID.fromString(CCCD_UUID)) ?: continue
                    // Only one GATT write may be outstanding, so the CCCDs are written one at a time:
                    // the first below, each next one from onDescriptorWrite.
                    pendingCccds.addLast(cccd)
                } catch (e: SecurityException) {
                    Log.w(TAG, "subscribe denied: ${e.message}")
                } catch (e: Exception) {
                    Log.w(TAG, "subscribe failed: ${e.message}")
                }
            }
            writeNextCccd(g)
        }
        // Observation starts without waiting for the CCCD writes to finish.
        startObservation(g)
    }

    /** 写下一个待写的 CCCD；没有待写的返回 false。 */
    @SuppressLint("MissingPermission")
    private fun writeNextCccd(g: BluetoothGatt): Boolean {
        // Returns true whenever a descriptor was taken from the queue, even if its write threw, so
        // the caller treats the queue as not yet drained.
        val cccd = pendingCccds.removeFirstOrNull() ?: return false
        try {
            // API 33 added the overload that takes the value directly; older versions set the
            // value on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(
                    cccd,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                )
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "subscribe denied: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "subscribe failed: ${e.message}")
        }
        return true
    }

    /** 订阅后发送 LOGLIST，并观察是否收到 A44 帧。 */
    private fun startObservation(g: BluetoothGatt) {
        // Replaces any earlier observation so only one first-frame timer runs per link.
        observationJob?.cancel()
        firstFrameSeen = false
        // Sends LOGLIST early only for devices that scored as RTK; markConnected tries again and
        // commandSent prevents a second write.
        if (rtkMatchLevel(g) > 0) sendLogListCommand()
        // connect() resolves true here, before any data arrives. If no AA 44 frame comes within
        // 2.8 s, the link is dropped and no-RTK-data listeners are told.
        markConnected("已连接，等待 RTK 数据…")
        observationJob = serviceScope.launch {
            val ok = awaitFirstFrame(RTK_DATA_OBSERVE_MS)
            // Acts only if this link is still the current one; a reconnect in the meantime leaves
            // the new link alone.
            if (g === gatt) {
                Log.d(TAG, "RTK data observe: aa44=$ok (device=${status.deviceName})")
                if (!ok) {
                    // Reads the name before disconnect clears it from the status.
                    val label = status.deviceName
                    // Disconnect reports DISCONNECTED and stops the watchdog and foreground
                    // service; the ERROR set next replaces that status.
                    disconnect()
                    updateStatus(RtkConnState.ERROR, "连接失败，未收到 RTK 数据")
                    emitNoRtkData(label)
                }
            }
        }
    }

    private suspend fun awaitFirstFrame(timeoutMs: Long): Boolean {
        // Checks the flag again after installing the deferred, in case a frame arrived between the
        // first check and publishing it.
        if (firstFrameSeen) return true
        val deferred = CompletableDeferred<Unit>()
        firstFrameDeferred = deferred
        if (firstFrameSeen) deferred.complete(Unit)
        val ok = withTimeoutOrNull(timeoutMs) { deferred.await() } != null
        // Clears the field only if it still holds this call's deferred, leaving a newer waiter in
        // place.
        if (firstFrameDeferred === deferred) firstFrameDeferred = null
        return ok
    }

    /**
     * Returns early if the link was torn down meanwhile, so a stale call cannot mark a closed
     * client as connected.
     */
    private fun markConnected(detail: String = "已连接，等待定位数据…") {
        if (gatt == null) return
        cancelDiscoveryTimeout()
        connectedAt = System.currentTimeMillis()
        updateStatus(RtkConnState.CONNECTED, detail)
        // Starts the foreground service and the watchdog for the duration of the link.
        RtkForegroundService.start(appContext)
        startWatchdog()
        sendLogListCommand()
        completeConnect(true)
    }

    @SuppressLint("MissingPermission")
    private fun sendLogListCommand() {
        if (commandSent) return
        val g = gatt ?: return
        val ch = writeCharacteristic ?: return
        val payload = LOGLIST_COMMAND.toByteArray(Charsets.US_ASCII)
        var ok = true
        // The flag is set only once the stack accepts the write, so a write refused while another
        // GATT operation is outstanding is retried from onDescriptorWrite.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 the call returns a status code, and only GATT_SUCCESS counts as sent.
                val result = g.writeCharacteristic(ch, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                ok = result == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                ch.value = payload
                @Suppress("DEPRECATION")
                ok = g.writeCharacteristic(ch)
            }
            commandSent = ok
            Log.d(TAG, "LOGLIST command sent=$ok")
        } catch (e: SecurityException) {
            Log.w(TAG, "write command denied: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "write command failed: ${e.message}")
        }
    }

    /**
     * Checks each adjacent byte pair for 0xAA followed by 0x44. For [0x01, 0xAA, 0x44] it matches
     * at index 1; arrays shorter than two bytes give false.
     */
    private fun containsA44(data: ByteArray): Boolean {
        for (i in 0 until data.size - 1) {
            if ((data[i].toInt() and 0xFF) == 0xAA && (data[i + 1].toInt() and 0xFF) == 0x44) return true
        }
        return false
    }

    // region 心跳 & 重连看门狗

    private fun startWatchdog() {
        // A reconnect made by the running watchdog keeps its failure count; parsed frames reset it.
        if (!watchdogActive) watchdogFails = 0
        // Removes any posted tick before scheduling a fresh one, so only one tick is ever pending.
        stopWatchdog()
        watchdogActive = true
        scheduleWatchdog()
    }

    private fun stopWatchdog() {
        watchdogActive = false
        watchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        watchdogRunnable = null
    }

    /**
     * Each tick re-posts itself every 5 s while watchdogActive is set, until stopWatchdog or the
     * failure limit ends the chain.
     */
    private fun scheduleWatchdog() {
        if (!watchdogActive) return
        val r = Runnable {
            watchdogRunnable = null
            if (!watchdogActive) return@Runnable
            // It keeps ticking without counting a failure while a scan or a connect is under way,
            // for example a reconnect it started. A dropped link (DISCONNECTED) or a failed
            // reconnect (ERROR) goes on to the checks below and is reconnected.
            if (status.state == RtkConnState.SCANNING || status.state == RtkConnState.CONNECTING) {
                scheduleWatchdog()
                return@Runnable
            }
            // Data no older than 5 000 ms counts as fresh; the -1 of a link without data counts as
            // stale.
            if (dataAgeMs in 0..5000) {
                scheduleWatchdog()
                return@Runnable
            }
            // After three stale ticks, reconnecting stops.
            if (watchdogFails >= 3) {
                stopWatchdog()
                RtkForegroundService.stop(appContext)
                updateStatus(RtkConnState.ERROR, "RTK 数据中断，已停止自动重连")
                return@Runnable
            }
            // Trace from zero: stale ticks raise the count to 1, 2 and 3, each launching a
            // reconnect, and the fourth stale tick stops the watchdog.
            watchdogFails += 1
            val id = lastDeviceId
            if (id.isNotEmpty()) {
                // Runs on the main-thread scope, so the suspending connect does not block this
                // tick.
                serviceScope.launch {
                    reconnectCount += 1
                    connect(id, lastDeviceName)
                }
            }
            scheduleWatchdog()
        }
        watchdogRunnable = r
        mainHandler.postDelayed(r, 5000L)
    }

    // endregion

    // region 数据帧处理

    private fun handleData(data: ByteArray) {
        // Drops chunks that arrive after the link was closed, since the data is posted.
        if (gatt == null) return
        lastDataAt = System.currentTimeMillis()
        rawBytes += data.size
        val frames = parser.feed(data)
        // The raw 0xAA 0x44 check lets the observation succeed even before the parser has a
        // complete frame.
        if (!firstFrameSeen && (frames.isNotEmpty() || containsA44(data))) {
            firstFrameSeen = true
            firstFrameDeferred?.complete(Unit)
        }
        if (frames.isEmpty()) {
            return
        }
        for (f in frames) {
            frameCount += 1
            // With several frames in one chunk, the last one becomes the current fix.
            fix = f
            recentFixes.addLast(f)
            while (recentFixes.size > 300) recentFixes.removeFirst()
        }
        // Only parsed frames reset the watchdog; raw bytes alone only refresh lastDataAt.
        watchdogFails = 0
        // Updates the status directly so the counters and timestamp are included, then notifies
        // fix listeners before status listeners.
        status = status.copy(
            state = RtkConnState.CONNECTED,
            detail = "已定位 %.6f, %.6f · %.2fm".format(
                Locale.US, fix.latitude, fix.longitude, fix.altitude
            ),
            lastDataAt = lastDataAt,
            frameCount = frameCount,
            rawBytes = rawBytes
        )
        emitFix()
        emitStatus()
    }

    // endregion

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Runs on the scan thread; names come from the advertisement first, then the device's
            // cached name overrides it when available.
            val dev = result?.device ?: return
            var name: String? = null
            try {
                name = result.scanRecord?.deviceName
            } catch (e: Exception) {
                // 忽略
            }
            try {
                name = dev.name ?: name
            } catch (e: SecurityException) {
                // 忽略
            }
            // Nameless devices are never reported, including to scanAndFind.
            if (name.isNullOrBlank()) return
            val found = RtkDevice(address = dev.address, name = name, rssi = result.rssi)
            // 统一回主线程下发
            mainHandler.post { scanListener?.invoke(found) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "onScanFailed code=$errorCode")
            // Posted so the status change happens on the main thread like all others.
            mainHandler.post {
                updateStatus(RtkConnState.ERROR, "BLE 扫描失败（code=$errorCode）")
            }
        }
    }

    // GATT callbacks arrive on a binder thread; the ones that change state or call listeners post
    // to the main thread.
    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {
        // Every branch runs on the main thread, and events from a client that is no longer current
        // are ignored.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post {
                if (g !== gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // Qualified with this@RtkBleService because the callback parameter named
                    // status shadows the field.
                    this@RtkBleService.status = this@RtkBleService.status.copy(
                        state = RtkConnState.CONNECTING,
                        detail = "已连接，正在发现服务…"
                    )
                    emitStatus()
                    scheduleDiscoveryTimeout(g)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // Discovery is started from onMtuChanged; if the request throws,
                            // discovery is started directly after 200 ms.
                            g.requestMtu(TARGET_MTU)
                        } catch (e: Exception) {
                            mainHandler.postDelayed({ g.discoverServices() }, 200)
                        }
                    } else {
                        g.discoverServices()
                    }
                } else {
                    // Checks whether the link was CONNECTED before closeGatt, to report a drop as
                    // DISCONNECTED and a failed attempt as ERROR.
                    val wasConnected = this@RtkBleService.status.state == RtkConnState.CONNECTED
                    closeGatt()
                    if (wasConnected) {
                        updateStatus(
                            RtkConnState.DISCONNECTED,
                            "GATT 断开（status=$status）"
                        )
                    } else {
                        updateStatus(
                            RtkConnState.ERROR,
                            "连接失败，请重试或靠近 RTK 设备后再连接"
                        )
                    }
                }
            }
        }

        // Rejects failed discovery and devices scoring 0, then requires at least one notifiable
        // characteristic before subscribing.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            mainHandler.post {
                if (g !== gatt) return@post
                cancelDiscoveryTimeout()
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect("连接失败，服务发现异常")
                    return@post
                }
                val level = rtkMatchLevel(g)
                if (level == 0) {
                    val label = this@RtkBleService.status.deviceName
                    failConnect("连接失败，非 RTK 设备：未发现 FFF0/A44 相关服务")
                    // Invalid-device listeners are notified after the failure status, using the
                    // name read before teardown.
                    emitInvalidDevice(label)
                    return@post
                }
                findCharacteristics(g)
                if (notifyCharacteristics.isNotEmpty()) subscribeAndFinish()
                else {
                    // The message depends on whether a strong FFF UUID was seen.
                    val noNotifyMsg = if (level >= 2) {
                        "连接失败，未找到可订阅 fff1/fff4"
                    } else {
                        "非 RTK 设备或协议不兼容，请确认设备型号"
                    }
                    failConnect(noNotifyMsg)
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts whatever MTU or status is reported, so a refused MTU change still
            // continues the setup.
            if (g !== gatt) return
            mainHandler.post { g.discoverServices() }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Log.d(TAG, "descriptor write status=$status")
            // Drops writes reported for a client that is no longer current.
            if (g !== gatt) return
            // Writes the next CCCD whatever this one's status. Once all are written, a successful
            // CCCD write retries the LOGLIST write; commandSent makes it a no-op if a write was
            // already made.
            mainHandler.post {
                if (g === gatt && !writeNextCccd(g) && status == BluetoothGatt.GATT_SUCCESS) sendLogListCommand()
            }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Pre-API-33 form, where the value is read from the characteristic.
            if (g !== gatt) return
            onNotificationData(characteristic.uuid, characteristic.value)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // API 33 form, which passes the value as an argument.
            if (g !== gatt) return
            onNotificationData(characteristic.uuid, value)
        }
    }
}
