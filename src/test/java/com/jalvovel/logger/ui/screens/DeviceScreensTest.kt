/*
 * Exercises the node scan screen, the add-device screen and dialog, and the single-device screen
 * under Robolectric, with the real MainViewModel and database. Building the adapter property
 * grants Bluetooth permissions, declares BLE support and enables the shadow adapter, and stationId
 * inserts a project and a station. node acts as a sensor node by pushing two advertisement packets
 * through the scan callbacks registered at that moment, so it has an effect only after a scan has
 * started. devices() reads Room directly, and until idles the main looper while it polls.
 */
package com.jalvovel.logger.ui.screens

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.ui.components.AddDeviceDialog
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
import org.robolectric.shadows.ShadowToast

/** Node scan, add-device and device screens with the real MainViewModel; the test acts as the nodes. */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    private val db = app.database
    private val vm = MainViewModel(app)
    /**
     * The also block runs as the test instance is built, before any screen starts scanning.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(it).setEnabled(true)
    }
    /**
     * The inserted project's id goes straight into the station, so each test starts with a single
     * fresh station.
     */
    private val stationId = runBlocking(Dispatchers.IO) {
        db.stationDao().insertStation(Station(projectId = db.projectDao().insertProject(Project(name = "P", description = null)), name = "S1"))
    }

    /**
     * Each Int is truncated to its low byte, so 0xFF becomes the byte -1.
     */
    private fun ad(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Returns the four low bytes least-significant first, e.g. 0x000A0102 gives 0x02, 0x01, 0x0A,
     * 0x00.
     */
    private fun le32(v: Long) = IntArray(4) { (v shr (8 * it) and 0xFF).toInt() }
    /** 0xAA status (work byte 0x02 = sampling, 0x00 = sleeping), then 0xBB identity with [serial]. */
    private fun node(mac: String, serial: Long, work: Int, rssi: Int) {
        // The spread operator splices each le32 result in as four separate bytes.
        val status = ad(0x1E, 0xFF, 0xAA, 0x1E, 70, 75, 0x05, 0, 0, 0, 0, 0x45, work, 2 shl 3, 0x02, 0xB9, 0,
            24, 5, 17, 8, 30, 15, *le32(39_543_000), *le32(116_240_000))
        val identity = ad(0x14, 0xFF, 0x59, 0x00, 0xBB, *le32(serial), 0x64, 0x40, 12, 0, 1, 2, 3, 0x45, 0x34, 0x12, 0, 0)
        // Both packets come from one remote device, so they arrive with the same address.
        val dev = adapter.getRemoteDevice(mac)
        listOf(status, identity).forEach { p ->
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dev, ScanRecord.parseFromBytes(p), rssi, 0))
            }
        }
        // Lets the main looper handle the results before Compose settles.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }
    private fun devices() = runBlocking(Dispatchers.IO) { db.deviceDao().getDevicesByStationOnce(stationId) }
    /** Room answers on its own threads and the view model resumes on the main looper. */
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * Invokes the node's OnClick semantics action directly instead of injecting touch input.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun scanListsNodesWithStatesAndExportsCsv() {
        rule.setContent { DeviceScanScreen(onBack = {}) }
        click("扫描")
        node("C0:FF:EE:00:00:01", 0x000A0102, 0x02, -60)
        node("C0:FF:EE:00:00:02", 0x000A0203, 0x00, -50)
        // A row reads the serial as eight hex digits followed by the model.
        rule.onNodeWithText("000A0102 · Allseis-4CLF 0.2Hz").assertExists()
        rule.onNodeWithText("采集中 · RSSI -60 dBm", substring = true).assertExists()
        rule.onNodeWithText("000A0203", substring = true).assertExists()
        rule.onNodeWithText("休眠 · RSSI -50 dBm", substring = true).assertExists()

        click("导出")
        // The export result points at this Uri, whose output stream is captured in out.
        val uri = Uri.parse("content://test/scan.csv")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        val sa = shadowOf(rule.activity)
        // Delivers the chosen document to the export launcher started by the click.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        // Strips a leading byte-order mark, splits on CRLF and drops the empty tail after the last
        // line.
        val lines = out.toString(Charsets.UTF_8).removePrefix("\uFEFF").split("\r\n").filter { it.isNotEmpty() }
        assertEquals(3, lines.size)
        // After the header, rows are numbered from 1 in the order the nodes were seen.
        assertTrue(lines[1].startsWith("1,000A0102,") && lines[2].startsWith("2,000A0203,"))
        assertEquals("已导出 2 台设备", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addDeviceByTypedSnRefusingABadOneThenByScanPick() {
        var back = 0
        rule.setContent { AddDeviceScreen(stationId, vm) { back++ } }
        rule.onNode(hasText("SN") and hasClickAction()).performTextInput("XYZ")
        // "XYZ" is refused, so the add button stays disabled.
        rule.onNode(hasText("添加") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasText("XYZ")).performTextReplacement("ab12")
        click("添加")
        until { back == 1 }
        // The typed "ab12" is stored padded and upper-cased as 0000AB12, and the default name uses
        // the same four digits.
        assertEquals(listOf("0000AB12" to "设备 AB12"), devices().map { it.sn to it.name })

        click("📡 扫描附近")
        node("C0:FF:EE:00:00:01", 0x000A0102, 0x02, -60)
        click("000A0102 · Allseis-4CLF 0.2Hz")
        click("添加")
        until { back == 2 }
        // A scanned device takes the model as its model, and its name is the model plus the
        // serial's last four digits, here 0102.
        assertEquals("000A0102|Allseis-4CLF 0.2Hz|Allseis-4CLF 0.2Hz · 0102", devices().last().let { "${it.sn}|${it.model}|${it.name}" })
    }

    @Test
    fun dialogScanStoppedAndStartedAgainRunsItsFullTenSeconds() {
        rule.setContent { AddDeviceDialog(onDismiss = {}, onConfirm = { _, _, _ -> }) }
        click("扫描设备")
        // The dialog's timer runs on the Compose main clock, so advancing it by 6 s leaves the
        // first scan still running.
        rule.mainClock.advanceTimeBy(6_000)
        click("停止扫描")
        click("扫描设备")
        rule.mainClock.advanceTimeBy(6_000) // past the first scan's end, within the second's
        node("C0:FF:EE:00:00:01", 0x000A0102, 0x02, -60)
        rule.onNodeWithText("000A0102 · Allseis-4CLF 0.2Hz").assertExists()
        // The button still offers to stop, so the second scan is still active.
        rule.onNodeWithText("停止扫描").assertExists()
    }

    @Test
    fun deviceRefreshesStatusSavesAndListsSnapshotRenamesAndDeletes() {
        // The SN matches the serial that node advertises below.
        val id = runBlocking(Dispatchers.IO) { db.deviceDao().insertDevice(Device(stationId = stationId, name = "N1", sn = "000A0102")) }
        var back = false
        rule.setContent { DeviceScreen(id, vm) { back = true } }
        // Waits until the screen has loaded the device and shows its refresh button.
        until { rule.onAllNodes(hasText("刷新状态")).fetchSemanticsNodes().isNotEmpty() }
        click("刷新状态")
        node("C0:FF:EE:00:00:01", 0x000A0102, 0x02, -60)
        until { rule.onAllNodes(hasText("更新于", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The refresh also stored the model learned from the scan on the device row.
        assertEquals("Allseis-4CLF 0.2Hz", devices().single().model)

        click("保存状态快照")
        until { rule.onAllNodes(hasText("状态快照（1）")).fetchSemanticsNodes().isNotEmpty() }

        // The second clickable node opens the menu that holds rename and delete.
        rule.onAllNodes(hasClickAction())[1].performClick()
        click(app.getString(R.string.rename))
        rule.onNode(hasText("N1") and hasClickAction()).performTextReplacement("N2")
        click("保存")
        until { devices().single().name == "N2" }
        until { rule.onAllNodes(hasText("N2")).fetchSemanticsNodes().size == 2 } // title and name row

        rule.onAllNodes(hasClickAction())[1].performClick()
        click(app.getString(R.string.delete))
        click("删除")
        // Deleting calls onBack and removes the row, and the loop waits for both.
        until { back && devices().isEmpty() }
    }
}
