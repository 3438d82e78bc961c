/*
 * Runs SensorListScreen and SensorMonitorScreen on a real SensorViewModel, with Robolectric's
 * SensorManager shadow standing in for the phone's hardware. Sensors are registered on the shadow,
 * and events are sent to its listeners with the main looper idled after each one. Recording is
 * timed by advancing the paused main looper with idleFor. The CSV file the view model reports is
 * read back to count its lines, and the share intent is checked.
 */
package com.jalvovel.logger.ui.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.ui.viewmodel.SensorViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

/** The phone's sensors are Robolectric's SensorManager shadow; the screens run on the real SensorViewModel. */
@RunWith(RobolectricTestRunner::class)
class SensorScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /**
     * Sets the vendor by reflection on the mVendor field, then registers the sensor with the
     * shadow so that later getSensorList calls see it.
     */
    private fun addSensor(type: Int, name: String): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        ReflectionHelpers.setField(it, "mVendor", "AOSP")
        sm.addSensor(it)
    }

    /**
     * values receives the event's index. The looper is idled after each event, so that work the
     * listener posts runs before the next event arrives.
     */
    private fun send(sensor: Sensor, n: Int, values: (Int) -> FloatArray) = repeat(n) { i ->
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(values(i)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsTheSensorsClearsTheCacheAndOpensTheMonitor() {
        // The view model is held in Compose state, so assigning a new one recomposes the list with
        // it.
        var vm by mutableStateOf(SensorViewModel(app))
        var opened: Int? = null
        rule.setContent { SensorListScreen(vm, onBack = {}, onOpenSensor = { opened = it }) }
        rule.onNodeWithText(app.getString(R.string.sensor_list_no_sensors)).assertExists()

        addSensor(Sensor.TYPE_ACCELEROMETER, "acc")
        addSensor(Sensor.TYPE_GYROSCOPE, "gyro")
        // A new view model is built after the sensors are added, so that the list includes them.
        vm = SensorViewModel(app)
        // With both an accelerometer and a gyroscope present, the list adds a combined "acc +
        // gyro" entry next to the single sensors.
        rule.onNodeWithText("acc + gyro").assertExists()
        rule.onNodeWithText("acc").assertExists()
        rule.onNodeWithText(app.getString(R.string.sensor_name_six_component)).performClick()
        // The combined entry opens with the id −1 rather than a sensor type.
        assertEquals(-1, opened)

        // A throwaway file under cache/sensor_exports; clearing the cache has to remove the whole
        // directory.
        val csv = File(app.cacheDir, "sensor_exports/a.csv").apply { parentFile!!.mkdirs(); writeText("x") }
        rule.onNodeWithContentDescription(app.getString(R.string.sensor_list_menu_desc)).performClick()
        rule.onNodeWithText(app.getString(R.string.sensor_list_clear_cache)).performClick()
        assertFalse(csv.parentFile!!.exists())
    }

    @Test
    fun monitorShowsLiveDataRecordsSharesTheCsvAndStopsOnLeaving() {
        val acc = addSensor(Sensor.TYPE_ACCELEROMETER, "acc")
        val vm = SensorViewModel(app)
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) SensorMonitorScreen(Sensor.TYPE_ACCELEROMETER, vm, onBack = { shown = false }) }
        val looper = shadowOf(Looper.getMainLooper())

        send(acc, 10) { floatArrayOf(1f, 0.5f, it.toFloat()) }
        // The reading shows 100 times the raw values of the last event, i = 9: 1 → 100, 0.5 → 50
        // and 9 → 900.
        rule.onNodeWithText("X:100.000 Y:50.000 Z:900.000").assertExists()
        // The trace follows X by default, so its last points are 1 × 100 = 100.
        assertEquals(listOf(100f, 100f), vm.streamingTrace.value.takeLast(2).map { it.second })
        rule.onNodeWithText("Y").performClick()
        send(acc, 1) { floatArrayOf(1f, 0.5f, 0f) }
        // After Y is selected, the trace takes 0.5 × 100 = 50.
        assertEquals(50f, vm.streamingTrace.value.last().second)
        rule.onNodeWithText(app.getString(R.string.sensor_monitor_fs_label)).performTextInput("2")
        // The sampling-rate field is kept as the typed string.
        assertEquals("2", vm.fs.value)

        // 1 min: 2 s countdown and up to 1 s to the next UTC second (4 s leaves room for the frames
        // in between), then 60 s; the CSV is written and shared.
        rule.onNodeWithText(app.getString(R.string.sensor_monitor_1min)).performClick()
        looper.idleFor(Duration.ofSeconds(4))
        assertTrue(vm.isRecording.value)
        send(acc, 50) { floatArrayOf(1f, 0.5f, 0f) }
        looper.idleFor(Duration.ofSeconds(60))
        val csv = File(vm.exportFilePath.value!!)
        // The CSV has one line per sample plus nine other lines: 50 samples give 59 lines.
        assertEquals(50 + 9, csv.readLines().size)
        rule.onNodeWithText(app.getString(R.string.sensor_monitor_share)).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", share.type)
        assertEquals(listOf("sensor_exports", csv.name), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.pathSegments.takeLast(2))

        // Back during a recording stops and exports it, leaves, and the screen's end stops monitoring.
        rule.onNodeWithText(app.getString(R.string.sensor_monitor_refresh)).performClick()
        rule.onNodeWithText(app.getString(R.string.sensor_monitor_start)).performClick()
        looper.idleFor(Duration.ofSeconds(4))
        send(acc, 5) { floatArrayOf(1f, 0.5f, 0f) }
        // The back press goes through the activity's dispatcher, as a system back press would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertFalse(shown || vm.isRecording.value || vm.isMonitoring.value)
        // Only the 5 samples sent before leaving are in the new CSV, again with nine other lines.
        assertEquals(5 + 9, File(vm.exportFilePath.value!!).readLines().size)
    }
}
