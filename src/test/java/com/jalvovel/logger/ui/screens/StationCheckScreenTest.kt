/*
 * Drives the station-check screen end to end under Robolectric. It seeds a project with two
 * stations and their devices in the app's Room database, then enables Bluetooth LE and grants the
 * needed permissions. The test plays the nodes by handing advertising packets straight to every
 * callback registered on the LE scanner shadow. Progress is read from the semantics tree and from
 * the DEVICE_STATUS records written to the database. Leaving and returning is simulated by taking
 * the screen out of the composition and putting it back. Finishing runs through a confirm dialog
 * and a document picker whose result Uri is backed by an in-memory stream, so the CSV rows can be
 * checked.
 */
package com.jalvovel.logger.ui.screens

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.rtk.RtkPermissions
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Station check through the screen; the test acts as the nodes through the LE scanner shadow (as GdstTest does). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // room for the whole list
class StationCheckScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    /**
     * Formats a string resource with arguments, so each assertion compares against exactly the
     * text the screen renders.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Uses onAllNodes instead of onNodeWithText because zero matches then gives false rather than
     * throwing, which lets waitFor poll it.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the composition for up to 10 s. Scan results and database writes land asynchronously,
     * so a plain assert right after send would race them.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }

    /**
     * Lets bytes above 0x7F be written as int literals; toByte keeps the low 8 bits, so 0xFF
     * becomes -1.
     */
    private fun ad(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Splits v into four little-endian bytes, lowest first. For example, 0x000A0102 gives 0x02,
     * 0x01, 0x0A, 0x00.
     */
    private fun le32(v: Long) = intArrayOf((v and 0xFF).toInt(), (v shr 8 and 0xFF).toInt(), (v shr 16 and 0xFF).toInt(), (v shr 24 and 0xFF).toInt())
    // GdstTest's node: a status packet (SAMPLING), then an identity packet with the serial
    private val status = ad(0x1E, 0xFF, 0xAA, 0x1E, 70, 75, 0x05, 0, 0, 0, 0, 0x45, 0x02, 2 shl 3, 0x02, 0xB9, 0,
        24, 5, 17, 8, 30, 15, *le32(39_543_000), *le32(0x2000_0000L or 116_240_000))
    /**
     * The serial goes in as a little-endian 32-bit value at a fixed offset; the other bytes are
     * used as they stand.
     */
    private fun identity(serial: Long) = ad(0x14, 0xFF, 0x59, 0x00, 0xBB, *le32(serial), 0x64, 0x40, 12, 0, 1, 2, 3, 0x45, 0x34, 0x12, 0, 0)
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Runs on the idle UI thread, so the screen has already registered its scan callback when the
     * packets arrive.
     */
    private fun send(mac: String, vararg packets: ByteArray) = rule.runOnIdle {
        val dev = adapter.getRemoteDevice(mac)
        // The callback list is copied with toList before the loop, so callbacks added or removed
        // during delivery do not disturb it. Each packet reaches every callback with RSSI -60, the
        // value A1's CSV row must end with.
        packets.forEach { p -> shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dev, ScanRecord.parseFromBytes(p), -60, 0)) } }
    }

    @Test
    fun findsTheHeardStationResumesTheSessionAndReportsTheChanges() {
        val db = app.database
        // DAO calls run off the main thread in a blocking block, and the Triple carries the
        // generated ids out of it.
        val (pid, a, b) = runBlocking(Dispatchers.IO) {
            val pid = db.projectDao().insertProject(Project(name = "P", description = null))
            val a = db.stationDao().insertStation(Station(projectId = pid, name = "A1", sortOrder = 1))
            val b = db.stationDao().insertStation(Station(projectId = pid, name = "B2", sortOrder = 2))
            // The serial is stored in lower case, while the node announces 0x000A0102. A1 is still
            // found, so the check also covers matching a serial regardless of case.
            db.deviceDao().insertDevice(Device(stationId = a, name = "N1", sn = "000a0102"))
            // No node ever sends this serial, so B2 stays unfound and its CSV row has an empty
            // RSSI column.
            db.deviceDao().insertDevice(Device(stationId = b, name = "N2", sn = "000A0999"))
            // before the check starts: not a change
            db.recordDao().insertRecord(Record(stationId = b, type = "NOTE", timestamp = 1_000, filePath = null, textNote = "old", latitude = null, longitude = null))
            Triple(pid, a, b)
        }
        // Permissions, the BLE feature and an enabled adapter are set before the screen is shown,
        // so the scan can start and register the callback that send reaches.
        shadowOf(app).grantPermissions(*RtkPermissions.requiredPermissions())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        val vm = MainViewModel(app)
        // Setting this flag false and then true removes and re-adds the screen. That drops its
        // composition state while vm lives on, as when the user leaves and returns.
        val shown = mutableStateOf(true)
        rule.setContent { if (shown.value) StationCheckScreen(pid, "P", vm, onBack = {}, onOpenStation = {}) }

        // Waiting on this summary also waits for the station list to load before Start is clicked.
        waitFor(s(R.string.station_check_summary, 2, 0, 2, 0))
        rule.onNodeWithText(s(R.string.station_check_start)).performClick()
        send("C0:FF:EE:00:00:01", status, identity(0x000A0102))
        // a node of no station, heard twice, counts once
        send("C0:FF:EE:00:00:02", status, identity(0x0B0B0B0B), identity(0x0B0B0B0B))
        // After both nodes, only the middle two arguments change, from 0, 2 to 1, 1. The stray
        // node appears only in the unregistered line, with a count of 1 although it was heard
        // twice.
        waitFor(s(R.string.station_check_summary, 2, 1, 1, 0))
        rule.onNodeWithText("✓ ${s(R.string.station_check_found)}").assertExists()
        rule.onNodeWithText(s(R.string.station_check_unregistered, 1)).assertExists()
        // Filtering by type leaves out the NOTE seeded on B2, so the sizes [1, 0] show a snapshot
        // was stored only for the station that was heard.
        val snapshots = runBlocking(Dispatchers.IO) { listOf(a, b).map { id -> db.recordDao().getAllRecordsByStationOnce(id).filter { it.type == "DEVICE_STATUS" } } }
        assertEquals(listOf(1, 0), snapshots.map { it.size })
        assertTrue(snapshots[0][0].meta!!.contains("000A0102"))

        // leave and come back: resume the unfinished session
        rule.onNodeWithText(s(R.string.station_check_stop)).performClick()
        // Two separate runOnIdle calls let a frame pass between hiding and showing. Doing both in
        // one block would leave the old composition in place.
        rule.runOnIdle { shown.value = false }
        rule.runOnIdle { shown.value = true }
        waitFor(s(R.string.station_check_continue))
        rule.onNodeWithText(s(R.string.station_check_continue)).performClick()
        // The restored message and the unchanged summary show the session came back with its
        // earlier results, not as a fresh start.
        rule.onNodeWithText(s(R.string.station_check_restored, 1, 2)).assertExists()
        rule.onNodeWithText(s(R.string.station_check_summary, 2, 1, 1, 0)).assertExists()

        // finish: confirm, then the CSV goes to the document the picker returns
        rule.onNodeWithText(s(R.string.station_check_finish)).performClick()
        waitFor(s(R.string.confirm))
        rule.onNodeWithText(s(R.string.confirm)).performClick()
        // The output stream is registered before the picker result is delivered, so the screen's
        // write to this Uri lands in out.
        val uri = Uri.parse("content://test/report.csv")
        val out = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        rule.runOnIdle {
            // Takes the picker intent the screen started. Its suggested title must start with the
            // report prefix and the project name P.
            val started = shadowOf(rule.activity).nextStartedActivityForResult
            assertTrue(started.intent.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("查台报告_P_"))
            // Handing back RESULT_OK with the Uri as data is what makes the screen write the CSV.
            shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
        // Rows are split on CRLF. Row 0 is the header, so A1 and B2 follow in their sort order.
        val rows = out.toString("UTF-8").split("\r\n")
        // Only each row's ends are pinned. B2's last columns show no RSSI, a count of 0 and a
        // dash: the NOTE at timestamp 1000 was written before the session and is not counted as a
        // change.
        assertTrue(rows[1], rows[1].startsWith("1,A1,000A0102,已找到,") && rows[1].endsWith(",-60,1,设备快照×1"))
        assertTrue(rows[2], rows[2].startsWith("2,B2,000A0999,未找到,") && rows[2].endsWith(",,0,—"))
        waitFor(s(R.string.station_check_finished_banner))
    }
}
