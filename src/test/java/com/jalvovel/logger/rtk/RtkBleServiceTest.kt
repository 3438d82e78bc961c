/*
 * Drives RtkBleService end to end, with the test playing the RTK receiver through Robolectric's
 * Bluetooth shadows. It supplies scan results, answers connectGatt by connecting and offering a
 * GATT service, completes each write and sends notifications. The CountingGatt shadow logs
 * characteristic writes and holds at most one unanswered write, refusing others as busy;
 * answerWrites completes them in turn, so the service must queue its writes. GATT callbacks run on
 * another thread through fromBinder, and the main looper is then idled so work the service posts
 * there is done before each assert. Clearing the singleton field in setUp gives each test a fresh
 * service.
 */
package com.jalvovel.logger.rtk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/** The test acts as the BLE receiver through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RtkBleServiceTest.CountingGatt::class])
class RtkBleServiceTest {
    /**
     * Records what the phone writes to the receiver's characteristics. As on a phone, one write is
     * outstanding at a time: another is refused as busy until the receiver answers ([answerWrites]).
     */
    @Implements(BluetoothGatt::class)
    class CountingGatt : ShadowBluetoothGatt() {
        /**
         * Characteristic writes in order, as UUID and text; descriptor writes are not logged here.
         */
        val writes = mutableListOf<Pair<UUID, String>>()
        /**
         * Completion for the one outstanding write, or null when none is pending.
         */
        var unanswered: ((BluetoothGatt) -> Unit)? = null

        @Implementation
        override fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, type: Int): Int {
            if (unanswered != null) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
            writes += c.uuid to String(value)
            // The completion is stored, not run, so the test decides when the write finishes;
            // until then any further write gets the busy code.
            unanswered = { gattCallback.onCharacteristicWrite(it, c, BluetoothGatt.GATT_SUCCESS) }
            return BluetoothStatusCodes.SUCCESS
        }

        @Implementation
        override fun writeDescriptor(d: BluetoothGattDescriptor, value: ByteArray): Int {
            if (unanswered != null) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
            // The value is kept on the descriptor so a test can later read what the CCCD was set
            // to.
            d.value = value
            unanswered = { gattCallback.onDescriptorWrite(it, d, BluetoothGatt.GATT_SUCCESS) }
            return BluetoothStatusCodes.SUCCESS
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val main get() = shadowOf(Looper.getMainLooper())
    private val mac = "AA:BB:CC:DD:EE:01"
    private lateinit var service: RtkBleService

    @Before
    fun setUp() {
        // The service is a process-wide singleton: each test starts a fresh one on its own app.
        RtkBleService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Permissions, the BLE feature and an enabled adapter are all set before getInstance
        // creates the service.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        service = RtkBleService.getInstance(app)
    }

    /**
     * Expands a 16-bit id with the Bluetooth base UUID. 2902 is the Client Characteristic
     * Configuration descriptor, which is written to turn notifications on.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /** A GATT service with a writable and notifiable characteristics (the latter with their CCCDs). */
    private fun gattService(svc: String, write: String, vararg notify: String) =
        BluetoothGattService(uuid(svc), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid(write), PROPERTY_WRITE, 0))
            notify.forEach { n ->
                addCharacteristic(BluetoothGattCharacteristic(uuid(n), PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
                })
            }
        }

    private fun device(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /** Runs a GATT callback as the stack does, on a binder thread, then lets the main looper run. */
    private fun fromBinder(block: () -> Unit) {
        // join waits for the callback to finish off the main thread; idling then runs what it
        // posted to the main looper.
        thread { block() }.join()
        main.idle()
    }

    /** Answers the phone's connectGatt as the receiver: connects and offers [svc] for discovery. */
    private fun answer(address: String, svc: BluetoothGattService): BluetoothGatt {
        // The last GATT for the address is the one from the service's latest connectGatt.
        val gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(svc)
        // Lets the shadow accept notification enabling on each characteristic.
        svc.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        fromBinder { shadowOf(gatt).notifyConnection(address) }
        // Completes the subscription and setup writes the service queues once connected.
        answerWrites(gatt)
        return gatt
    }

    /** Answers the phone's writes one by one, as the receiver does, until none is outstanding. */
    private fun answerWrites(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<CountingGatt>(gatt)
        while (true) {
            val answer = shadow.unanswered ?: return
            // The pending answer is cleared before it runs, so a write the service starts from
            // inside the completion is accepted rather than refused as busy. The loop stops when a
            // completion starts no new write.
            shadow.unanswered = null
            fromBinder { answer(gatt) }
        }
    }

    private fun connect(address: String, name: String, svc: BluetoothGattService): Pair<BluetoothGatt, Boolean?> {
        var ok: Boolean? = null
        // ok is read only after answer, by which time connect has returned; null would mean it
        // never did.
        MainScope().launch { ok = service.connect(address, name) }
        // Idling lets the service call connectGatt before answer looks up its GATT.
        main.idle()
        val gatt = answer(address, svc)
        return gatt to ok
    }

    /** An AA44 frame laid out as A44FrameParser reads it: 24-byte header, 32-byte payload, CRC. */
    private fun frame(id: Int, fixCode: Int, lat: Double, lon: Double, alt: Double): ByteArray =
        ByteBuffer.allocate(24 + 32 + 4).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(0xAA.toByte(), 0x44, 0xB5.toByte(), 0))
            .putShort(4, id.toShort()).putShort(6, 32)
            .putInt(24, fixCode).putDouble(32, lat).putDouble(40, lon).putDouble(48, alt)
            .array()

    @Test
    fun scanConnectSubscribeSendSetupOnceAndReadSplitFrames() {
        val scanner = adapter.bluetoothLeScanner
        // The nameless device is left out of the results even though its signal is stronger.
        shadowOf(scanner).addScanResult(ScanResult(device(mac, "RTK-Rover"), null, -55, 0))
        shadowOf(scanner).addScanResult(ScanResult(device("AA:BB:CC:DD:EE:02", null), null, -40, 0))
        val found = mutableListOf<RtkDevice>()
        service.scan({ found += it }, 8000)
        main.idle()
        assertEquals(listOf(RtkDevice(mac, "RTK-Rover", -55)), found)

        var listenersOnMain = true
        // This flag stays true only if every status callback runs on the main looper, though GATT
        // callbacks arrive from another thread.
        service.onStatus("t") { listenersOnMain = listenersOnMain && Looper.myLooper() == Looper.getMainLooper() }
        val fixes = mutableListOf<RtkFix>()
        service.onFix("t") { fixes += it }
        // The receiver has two notifiable characteristics: both are subscribed, one write at a time,
        // and the setup command follows them.
        val (gatt, ok) = connect(mac, "RTK-Rover", gattService("fff0", "fff1", "fff4", "fff2"))
        assertEquals(true, ok)
        assertTrue(service.isConnected)
        // Connecting also starts RtkForegroundService.
        assertEquals(RtkForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val fff4 = gatt.getService(uuid("fff0")).getCharacteristic(uuid("fff4"))
        for (n in listOf("fff4", "fff2")) {
            val cccd = gatt.getService(uuid("fff0")).getCharacteristic(uuid(n)).getDescriptor(uuid("2902"))
            assertArrayEquals(n, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.value)
        }
        val setup = "@GNSS,SET,DEVICE.LOGLIST,GGA:1000|GSA:1000|GSV:5000|ZDA:1000|GST:1000\r\n"
        // The only characteristic write is the setup line to fff1, sent once; the CCCD writes are
        // not in this log.
        assertEquals(listOf(uuid("fff1") to setup), Shadow.extract<CountingGatt>(gatt).writes)

        // Noise, a fix, a frame of another message id, then a float fix, cut into 23-byte notifications.
        val stream = byteArrayOf(1, 2) + frame(2118, 4, 30.5, 114.25, 21.5) + frame(42, 0, 1.0, 2.0, 3.0) +
            frame(2118, 5, 30.6, 114.3, 22.0)
        // Two noise bytes plus three 60-byte frames make 182 bytes, sent as seven 23-byte
        // notifications and one of 21 bytes. Frames therefore straddle chunk boundaries, and the
        // parser must carry partial data over.
        stream.toList().chunked(23).forEach { chunk ->
            fromBinder { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, fff4, chunk.toByteArray()) }
        }
        // Only the two frames with id 2118 become RtkFix values: fixCode 4 is expected as
        // RTK_FIX_RTK_FIXED and 5 as RTK_FIX_RTK_FLOAT. Timestamps are zeroed so they are not
        // compared.
        assertEquals(
            listOf(RtkFix(30.5, 114.25, 21.5, RTK_FIX_RTK_FIXED, valid = true), RtkFix(30.6, 114.3, 22.0, RTK_FIX_RTK_FLOAT, valid = true)),
            fixes.map { it.copy(timestampMs = 0) }
        )
        // After three seconds with data received, the link must still be up, unlike the silent
        // receiver in the next test.
        main.idleFor(Duration.ofSeconds(3))
        assertTrue(service.isConnected)
        assertTrue(listenersOnMain)
    }

    @Test
    fun deviceWithoutRtkServiceIsRefusedAndSilentReceiverRaisesNoRtkData() {
        var invalid: String? = null
        service.onInvalidDevice("t") { invalid = it }
        var noData: String? = null
        service.onNoRtkData("t") { noData = it }

        val (other, refused) = connect("AA:BB:CC:DD:EE:03", "Band", gattService("180d", "2a39", "2a37"))
        // A device offering only service 180d is refused: connect returns false, onInvalidDevice
        // gets its name, the state is ERROR and its GATT is closed.
        assertEquals(false, refused)
        assertEquals("Band", invalid)
        assertEquals(RtkConnState.ERROR, service.status.state)
        assertTrue(shadowOf(other).isClosed)

        val (gatt, ok) = connect(mac, "RTK-Rover", gattService("fff0", "fff1", "fff4"))
        assertEquals(true, ok)
        // This receiver has the right service but sends nothing. Within three seconds onNoRtkData
        // gets its name, and the link is closed in ERROR.
        main.idleFor(Duration.ofSeconds(3))
        assertEquals("RTK-Rover", noData)
        assertEquals(RtkConnState.ERROR, service.status.state)
        assertFalse(service.isConnected)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun watchdogReconnectsADroppedLinkAndStopsAfterThreeReconnects() {
        val svc = gattService("fff0", "fff1", "fff4")
        // A live list that grows with each connectGatt the service makes to this address, so its
        // size counts connection attempts.
        val gatts = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts
        assertEquals(true, connect(mac, "RTK-Rover", svc).second)
        // The link drops before the receiver sends anything, and again after each reconnect.
        for (n in 2..4) {
            // Each drop sets DISCONNECTED, and within five seconds the watchdog calls connectGatt
            // again, giving n GATTs in all. The test answers, and the link is back.
            fromBinder { shadowOf(gatts.last()).notifyDisconnection(mac) }
            assertEquals(RtkConnState.DISCONNECTED, service.status.state)
            main.idleFor(Duration.ofSeconds(5))
            assertEquals(n, gatts.size)
            answer(mac, svc)
            assertTrue(service.isConnected)
        }
        fromBinder { shadowOf(gatts.last()).notifyDisconnection(mac) }
        main.idleFor(Duration.ofSeconds(30))
        // After a fourth drop, 30 seconds bring no fifth GATT: after three reconnects the state
        // stays ERROR and RtkForegroundService is stopped.
        assertEquals(4, gatts.size)
        assertEquals(RtkConnState.ERROR, service.status.state)
        assertEquals(RtkForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
