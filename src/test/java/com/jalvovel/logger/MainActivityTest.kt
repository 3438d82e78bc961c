/*
 * Drives MainActivity end to end under Robolectric and covers three flows. The first walks the
 * screens from a new project to a station note and back. The second opens ZIPs handed over by a
 * VIEW intent. The third auto-connects a saved BLE receiver after start. The helpers keep the main
 * looper moving while polling the Compose tree, because work posted to it would otherwise not run.
 */
package com.jalvovel.logger

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkConnState
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The app as the host starts it: MainActivity with its view model, database and NavGraph. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()

    /**
     * Every launch dismisses the "Use default" prompt first, so each test starts past that screen.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also {
            rule.onNodeWithText("Use default").performClick()
        }

    /**
     * Each poll idles the main looper so posted work runs before the check. The poll gives up
     * after 10 seconds.
     */
    private fun until(done: () -> Boolean) = rule.waitUntil(10000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun waitForText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The intent sets MainActivity explicitly, so the VIEW action reaches this activity with the
     * file Uri.
     */
    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, MainActivity::class.java)

    @Test
    fun walkFromANewProjectToAStationNoteAndBack() {
        val scenario = start()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Project name").performTextInput("Walk")
        rule.onNodeWithText("Create").performClick()
        waitForText("Walk")
        rule.onNodeWithText("Walk").performClick()
        // The new-station button's own label.
        waitForText("टेस्ट सुरू करा")
        rule.onNodeWithText("टेस्ट सुरू करा").performClick()
        rule.onNodeWithText("Station name").performTextInput("S1")
        rule.onNodeWithText("Create").performClick()
        waitForText("S1")
        rule.onNodeWithText("S1", useUnmergedTree = true).performClick() // the card's name, clear of its menu button
        val addNote = app.getString(R.string.capture_add_note)
        waitForText(addNote)
        rule.onNodeWithText(addNote).performClick()
        // The note dialog is expected to show its editable field as the first such node.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[0].performTextInput("north well")
        rule.onNodeWithText(app.getString(R.string.confirm)).performClick()
        waitForText("north well")

        // Two back presses lead back to the project list, whose summary then counts the new
        // station and note.
        repeat(2) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        waitForText("1 stations · 1 records")
    }

    @Test
    fun zipsSentByAnotherAppOpenTheImportPreviewOrTheBackupDialog() {
        val vm = MainViewModel(app)
        val id = runBlocking(Dispatchers.IO) { app.database.projectDao().insertProject(Project(name = "Field", description = null)) }
        runBlocking { vm.createStationAndGetId(id, "S1") }
        val zips = mutableListOf<File?>()
        // The export result arrives through the callback, so the test polls until a file is
        // present.
        vm.exportProject(id, "Field", null, null, { zips += it })
        until { zips.isNotEmpty() }

        // Opening the exported ZIP should show the import preview with the project's name.
        start(view(zips.single()!!))
        waitForText("Project:Field")

        val backup = File(app.cacheDir, "backup.zip")
        // This ZIP has empty manifest.json and db/app.db entries and no project_info.json, and is
        // expected to be treated as a backup.
        ZipOutputStream(backup.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("manifest.json")); z.putNextEntry(ZipEntry("db/app.db"))
        }
        ActivityScenario.launch<MainActivity>(view(backup))
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue("备份" in shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun boundReceiverIsAutoConnectedTwoSecondsAfterStart() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The service singleton is reset through reflection, so an instance left by another test
        // cannot carry its state here.
        RtkBleService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        val mac = "AA:BB:CC:DD:EE:01"
        val receiver = adapter.getRemoteDevice(mac).also { shadowOf(it).setName("RTK-Rover") }
        // The bound receiver must show up in the scan results before a connection can be
        // attempted.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(receiver, null, -60, 0))
        RtkBinding(app).save(mac, "RTK-Rover")

        start()
        val main = shadowOf(Looper.getMainLooper())
        // At 1.9 seconds no GATT connection may exist yet. After one more second, one must exist.
        main.idleFor(Duration.ofMillis(1900))
        assertEquals(0, shadowOf(receiver).bluetoothGatts.size)
        main.idleFor(Duration.ofSeconds(1))

        // The test answers as the receiver: connects and offers the RTK service.
        fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        val svc = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
        val gatt = shadowOf(receiver).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(svc)
        svc.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        // The connection is reported on a separate thread and joined. The idle call below then
        // delivers its callbacks on the main looper.
        thread { shadowOf(gatt).notifyConnection(mac) }.join()
        main.idle()
        assertEquals(RtkConnState.CONNECTED, RtkBleService.getInstance(app).status.state)
    }
}
