/*
 * Tests SettingsScreen with the real MainViewModel inside a ComponentActivity, so that
 * activity-result launchers and recreate() work. The document picker is answered through the
 * activity shadow by pick(), which has to follow the click that launched it. The settings tests
 * check their results where they land: locale in the recreated activity, theme and tile source
 * through a new view model, backup and restore in the file and database, and storage through
 * StorageManager. The RTK test acts as the receiver over the Bluetooth shadows, as in the RTK
 * screen test.
 */
package com.jalvovel.logger.ui.screens

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.rtk.RtkConnState
import com.jalvovel.logger.ui.theme.SeismicLoggerTheme
import com.jalvovel.logger.utils.LocaleHelper
import com.jalvovel.logger.utils.StorageManager
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen with the real view model, in an activity (for its launchers and recreate). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    private val vm = MainViewModel(app)

    private fun show() = rule.setContent { SeismicLoggerTheme { SettingsScreen(vm, {}) } }

    /**
     * The settings list is taller than the screen, so each target is scrolled into view first. It
     * fails if the text matches more than one node.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits up to 10 s, since backup, restore and binding run off the main thread.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the document picker the button opened with [uri]. */
    private fun pick(uri: Uri) {
        val activity = rule.activity
        // Takes the intent the button started for a result. This fails if no picker was launched.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Delivering RESULT_OK with the URI as the intent's data runs the screen's launcher
        // callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun projectNames() = runBlocking(Dispatchers.IO) { app.database.projectDao().getAllProjectsOnce().map { it.name } }

    @Test
    @Config(qualifiers = "zh")
    fun englishIsChosenAndTheActivityRecreated() {
        show()
        rule.onNodeWithText("设置").assertExists()
        val before = rule.activity
        click("English")
        rule.waitForIdle()
        // A different activity instance proves the language change recreated the activity.
        assertNotSame(before, rule.activity)
        // The recreated activity's base context, wrapped as MainActivity.attachBaseContext does.
        val prefs = app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        assertEquals("Settings", LocaleHelper.wrapContext(rule.activity, prefs).getString(R.string.settings_title))
    }

    @Test
    fun themeModeAndTileSourceAreKept() {
        show()
        click("Dark")
        click(TileSourceType.OSM_JP.label)
        // A new view model reads only what was persisted, so these checks prove the choices were
        // saved and not just held in memory.
        val next = MainViewModel(app)
        assertEquals("dark", next.themeMode.value)
        assertEquals(TileSourceType.OSM_JP, next.tileSourceType.value)
    }

    @Test
    fun backupThenRestoreFromTheButtons() {
        // "Kept" exists before the backup, and "Later" is added after it.
        runBlocking(Dispatchers.IO) { app.database.projectDao().insertProject(Project(name = "Kept", description = null)) }
        show()
        val backup = File(app.filesDir, "backup.zip")
        val target = Uri.parse("content://documents/backup.zip")
        // Writes to the content URI land in this file, so the backup's size can be checked.
        shadowOf(app.contentResolver).registerOutputStream(target, FileOutputStream(backup))
        click("备份")
        pick(target)
        waitForText("备份完成")
        assertTrue(backup.length() > 0)
        // Closes the completion dialog, so that the restore button can be reached.
        rule.onNodeWithText("Close").performClick()

        runBlocking(Dispatchers.IO) { app.database.projectDao().insertProject(Project(name = "Later", description = null)) }
        click("恢复")
        pick(Uri.fromFile(backup))
        // Restarting the app would end the test JVM: the restart button is left unpressed.
        waitForText("重启应用")
        rule.onNodeWithText("恢复完成，重启 App 生效").assertExists()
        // The restore replaced the database with the backup, so "Later" is gone.
        assertEquals(listOf("Kept"), projectNames())
    }

    @Test
    fun folderPickedUnderDocumentsBecomesTheStorage() {
        show()
        click("Change")
        // The picker's tree id for Documents/SeisLog is on the "home" volume.
        pick(Uri.parse("content://com.android.externalstorage.documents/tree/home%3ASeisLog"))
        // The chosen folder persists, so the finally block clears it to keep it from reaching
        // other tests.
        try {
            val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            // The tree id resolves to Documents/SeisLog on external storage.
            assertEquals(File(documents, "SeisLog").absolutePath, StorageManager.getBaseDir(app)?.absolutePath)
            waitForText("Current location：Documents/SeisLog")
        } finally {
            vm.clearStorageUri()
        }
    }

    @Test
    fun receiverFoundByScanIsConnectedAndBound() {
        // Resets the RtkBleService singleton, so that no connection carries over from another
        // test.
        RtkBleService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val mac = "AA:BB:CC:DD:EE:01"
        val device = adapter.getRemoteDevice(mac).also { shadowOf(it).setName("RTK-Rover") }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -55, 0))
        show()

        click("Scan devices")
        // The entry text is the name, the MAC and the RSSI, each separated by two spaces.
        click("RTK-Rover  $mac  -55 dBm")
        // Acts as the receiver: answers the connection with its RTK service.
        fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        val svc = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
        // Lets the tap's connect call run, so that the device shadow holds the new GATT.
        rule.waitForIdle()
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(svc)
        svc.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        // The connection is reported from a background thread, then the main looper is drained so
        // that the service's status updates.
        thread { shadowOf(gatt).notifyConnection(mac) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RtkConnState.CONNECTED, RtkBleService.getInstance(app).status.state)

        click("Bind device")
        waitForText("Bound: RTK-Rover")
        assertEquals(mac, RtkBinding(app).deviceId)
        click("Unbind")
        waitForText("Not bound")
        // Unbinding leaves the stored device id as an empty string.
        assertEquals("", RtkBinding(app).deviceId)
    }
}
