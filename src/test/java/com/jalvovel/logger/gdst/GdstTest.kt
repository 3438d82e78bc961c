/*
 * Checks GDST advertisement decoding and GdstScanner, using advertisements the test builds byte by
 * byte. GdstAdvDecoder.absorbAd merges each advertisement into one buffer, and decodeStatus yields
 * nothing until both the status and the identity packet are in it. The scanner tests hand the same
 * bytes to every registered scan callback as results from one device address. They then run the
 * main looper so the scanner's posted work and timeouts happen before the asserts.
 */
package com.jalvovel.logger.gdst

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The test acts as a node: advertisements laid out as GdstAdvDecoder reads them. */
@RunWith(RobolectricTestRunner::class)
class GdstTest {
    private fun ad(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Returns four bytes of v, least significant first: 0x000A0102 becomes 0x02, 0x01, 0x0A, 0x00.
     */
    private fun le32(v: Long) = intArrayOf((v and 0xFF).toInt(), (v shr 8 and 0xFF).toInt(), (v shr 16 and 0xFF).toInt(), (v shr 24 and 0xFF).toInt())

    // 0xAA status: payload[k] -> buffer 0x04 + k
    private val status = ad(0x1E, 0xFF, 0xAA,
        0x1E, 70, 75, 0x05, 0, 0, 0, 0,           // 0x04 ohm/10, battery raw, temp+50, storage normal
        0x45, 0x02, 2 shl 3, 0x02, 0xB9, 0,       // 0x0C tilt -10°, sampling 4 ch, rate 2, gain 12 dB, GNSS 3D std 9, 0x11
        24, 5, 17, 8, 30, 15,                     // 0x12 UTC
        *le32(39_543_000), *le32(0x2000_0000L or 116_240_000))
    // 0xBB identity after a 2-byte company id: serial, line code, point code, binary firmware
    private val identity = ad(0x14, 0xFF, 0x59, 0x00, 0xBB, *le32(0x000A0102), 0x64, 0x40, 12, 0, 1, 2, 3, 0x45, 0x34, 0x12, 0, 0)

    @Test
    fun statusAndIdentityPacketsDecodeAndSurviveJson() {
        val buf = GdstAdvDecoder.newBuffer()
        GdstAdvDecoder.absorbAd(status, buf)
        assertNull(GdstAdvDecoder.decodeStatus(buf, "m"))
        GdstAdvDecoder.absorbAd(identity, buf)
        val s = GdstAdvDecoder.decodeStatus(buf, "m")!!
        // Locale.US keeps the decimal point a dot whatever the default locale, so the expected
        // strings hold on any machine.
        fun f(v: Double?) = "%.3f".format(Locale.US, v)
        assertEquals(
            listOf("000A0102", "Allseis-4CLF 0.2Hz", "2S4P-21700", "84", "7.980", "25.000", "-10.000", "SAMPLING", "4", "1.000", "12",
                "39.905", "-116.400", "3D · 标准 · 9 星", "2024-05-17 08:30:15", "100.250", "12.000", "010203", "45", "4660", "正常", "300.000"),
            listOf(s.sn, s.model, s.batteryModel, "${s.batteryPercent}", f(s.batteryVoltage), f(s.temperature), f(s.tiltDeg), s.workState,
                "${s.channels}", f(s.samplingIntervalMs), "${s.gainDb}", f(s.gnssLat), f(s.gnssLon), s.gnssText, s.utcText,
                f(s.line), f(s.point), s.firmware, s.sdVersion, "${s.projectId}", s.storageText, f(s.geophoneOhm)))
        assertEquals(s, GdstStatus.parse(s.toJson()))
        // The second round trip checks that a missing latitude comes back from JSON as null.
        assertEquals(s.copy(gnssLat = null), GdstStatus.parse(s.copy(gnssLat = null).toJson()))
    }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Marking BLE as supported and the adapter as enabled in the initializer makes both true
     * before any test builds a scanner.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(it).setEnabled(true)
    }
    private fun send(vararg packets: ByteArray) {
        val dev = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        // The callbacks are read at each send, so only scans registered at that moment get the
        // packets, all with RSSI -60.
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        packets.forEach { p -> callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dev, ScanRecord.parseFromBytes(p), -60, 0)) } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scanReportsANodeOnceItsSerialIsKnownAndReadBySnFindsIt() {
        val scanner = GdstScanner(app)
        val found = mutableListOf<GdstScanItem>()
        scanner.scan({ found += it })
        send(status)
        assertTrue(found.isEmpty())
        send(identity)
        // One item appears only after the identity packet, and it carries the address, serial and
        // RSSI.
        assertEquals(listOf("C0:FF:EE:00:00:01 000A0102 -60"), found.map { "${it.deviceId} ${it.status.sn} ${it.rssi}" })
        scanner.stopScan()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        var read: GdstStatus? = null
        // The Unconfined dispatcher runs readBySn up to its first suspension inside launch, so its
        // scan is registered before send. The lower-case serial shows that the match ignores case.
        CoroutineScope(Dispatchers.Unconfined).launch { read = scanner.readBySn("000a0102", 5_000) }
        send(status, identity)
        assertEquals("Allseis-4CLF 0.2Hz", read?.model)
    }

    @Test
    fun readBySnSaysWhyNotAndStopsWhenCancelled() {
        val scanner = GdstScanner(app)
        val out = mutableListOf<GdstStatus?>()
        shadowOf(adapter).setEnabled(false)
        CoroutineScope(Dispatchers.Unconfined).launch { out += scanner.readBySn("000A0102", 1_000) }
        assertEquals(listOf(null), out)
        // With Bluetooth off, readBySn returns null at once and lastError says Bluetooth is not
        // on.
        assertEquals("蓝牙未开启，请先开启蓝牙", scanner.lastError)

        shadowOf(adapter).setEnabled(true)
        CoroutineScope(Dispatchers.Unconfined).launch { out += scanner.readBySn("000A0102", 1_000) }
        send(status)
        // A status packet alone does not complete a decode, so readBySn is still waiting.
        assertEquals(1, out.size)
        // Running 1.5 s of main-looper time passes the 1,000 ms timeout. After that, readBySn
        // returns null and lastError says no device with that SN was found nearby.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(listOf(null, null), out)
        assertEquals("附近未发现 SN=000A0102 的设备", scanner.lastError)

        // The caller gives up: the scan stops at once, not at the timeout.
        CoroutineScope(Dispatchers.Unconfined).launch { out += scanner.readBySn("000A0102", 10_000) }.cancel()
        // Idling lets the cancellation's cleanup run, after which the scanner must report no scan
        // in progress and hold no callback.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(scanner.isScanning)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
