/*
 * Drives RtkScreen with a real MainViewModel, while the test plays the receiver through
 * Robolectric's Bluetooth shadows. The screen scans, the test taps the listed device and then
 * answers the GATT connection with a service that has a write characteristic and a notify
 * characteristic. Position frames are pushed through the GATT callback from a background thread,
 * and the screen averages them. The test then binds the device and saves over the station's
 * existing coordinates. The helpers keep the main looper drained, because the shadows deliver
 * callbacks through posted work.
 */
package com.jalvovel.logger.ui.screens

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.viewmodel.MainViewModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The RTK screen with the real MainViewModel; the test acts as the receiver through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class RtkScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    private val db = app.database
    /**
     * The !! fails fast if Robolectric provides no BluetoothManager.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "AA:BB:CC:DD:EE:01"

    /**
     * Expands a 16-bit hex id into a full 128-bit UUID on the Bluetooth base UUID.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    /**
     * Builds a 60-byte little-endian frame. The first four bytes are fixed, shorts go at offsets 4
     * and 6 and an int at 24, and latitude, longitude and altitude are doubles at 32, 40 and 48.
     * All other bytes stay zero.
     */
    private fun frame(lat: Double, lon: Double, alt: Double): ByteArray =
        ByteBuffer.allocate(24 + 32 + 4).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(0xAA.toByte(), 0x44, 0xB5.toByte(), 0)).putShort(4, 2118).putShort(6, 32)
            .putInt(24, 4).putDouble(32, lat).putDouble(40, lon).putDouble(48, alt).array()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Runs the block on a fresh thread and joins it, so that callbacks arrive off the main thread.
     * It then drains the main looper and Compose, so that any state the block posted is on screen
     * before the next step.
     */
    private fun fromBinder(block: () -> Unit) { thread { block() }.join(); idle(); rule.waitForIdle() }
    /**
     * Matches clickable nodes whose text contains the string, and invokes OnClick directly without
     * a scroll or touch. It fails if more than one node matches.
     */
    private fun click(text: String) = rule.onNode(hasText(text, substring = true) and hasClickAction())
        .performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Idles the main looper on every poll, because scan results and state changes are posted there
     * and would otherwise never run.
     */
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { idle(); done() }
    private fun shown(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun scansConnectsBindsAveragesFixesAndSavesOverTheStationCoordinates() {
        // Clears RtkBleService's static instance by reflection, so this test gets a fresh service
        // and no connection state is left over from an earlier test.
        RtkBleService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        val stationId = runBlocking(Dispatchers.IO) {
            val p = db.projectDao().insertProject(Project(name = "P", description = null))
            db.stationDao().insertStation(Station(projectId = p, name = "S1", latitude = 30.0, longitude = 114.0))
        }
        val receiver = adapter.getRemoteDevice(mac).also { shadowOf(it).setName("RTK-Rover") }
        // The scanner shadow returns this result, with RSSI −55 dBm, to the scan the screen
        // starts.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(receiver, null, -55, 0))
        var back = false
        rule.setContent { RtkScreen("S1", stationId, MainViewModel(app)) { back = true } }

        // The session scans, the receiver is listed and tapped; the test answers as the receiver.
        shown("RTK-Rover")
        click("RTK-Rover")
        // The most recent GATT is the connection opened by tapping the device.
        val gatt = shadowOf(receiver).bluetoothGatts.last()
        val svc = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
        shadowOf(gatt).addDiscoverableService(svc)
        // Lets the service enable notifications on each characteristic. Without this the notify
        // characteristic would not feed frames.
        svc.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        // The service is added before the connection is reported, so it is already there when the
        // screen discovers services.
        fromBinder { shadowOf(gatt).notifyConnection(mac) }
        val fff4 = svc.getCharacteristic(uuid("fff4"))
        // The latitude and longitude deviations are ±0.0000002 and cancel out, so the averages are
        // N30.5 and E114.25. The altitude averages (21.5+21.7+21.3)/3 = 21.5.
        listOf(frame(30.5, 114.25, 21.5), frame(30.5000002, 114.2500002, 21.7), frame(30.4999998, 114.2499998, 21.3)).forEach {
            fromBinder { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, fff4, it) }
        }
        // The averaged position shows seven decimals, with the altitude on a second line to two
        // decimals.
        shown("N30.5000000, E114.2500000\n高程 21.50 m")
        shown("3 帧")

        click("绑定设备")
        // Binding stores the MAC of the connected device.
        assertEquals(mac, RtkBinding(app).deviceId)

        // The station already has coordinates, so the save asks before overwriting them.
        click(app.getString(R.string.rtk_save_count, 3))
        shown(app.getString(R.string.overwrite_title))
        click(app.getString(R.string.overwrite_confirm))
        // The screen calls its back callback once the save completes.
        until { back }
        val rec = runBlocking(Dispatchers.IO) { db.recordDao().getAllRecordsByStationOnce(stationId) }.single()
        val station = runBlocking(Dispatchers.IO) { db.stationDao().getStationById(stationId) }!!
        // The values are rounded to six decimals, because averaging leaves tiny floating-point
        // error. Both the new record and the station carry the averaged position.
        assertEquals(listOf("RTK_LOCATION", 30.5, 114.25, 30.5, 114.25),
            listOf(rec.type, rec.latitude!!, rec.longitude!!, station.latitude, station.longitude).map { if (it is Double) "%.6f".format(it).toDouble() else it })
    }
}
