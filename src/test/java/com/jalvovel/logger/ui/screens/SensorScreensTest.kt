package com.jalvovel.logger.ui.screens

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.ui.viewmodel.SensorViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    private fun addSensor(type: Int, name: String): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        ReflectionHelpers.setField(it, "mVendor", "AOSP")
        sm.addSensor(it)
    }

    private fun send(sensor: Sensor, n: Int, values: (Int) -> FloatArray) = repeat(n) { i ->
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(values(i)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsTheSensorsClearsTheCacheAndOpensTheMonitor() {
        var vm by mutableStateOf(SensorViewModel(app))
        var opened: Int? = null
        rule.setContent { SensorListScreen(vm, onBack = {}, onOpenSensor = { opened = it }) }
        rule.onNodeWithText(app.getString(R.string.sensor_list_no_sensors)).assertExists()

        addSensor(Sensor.TYPE_ACCELEROMETER, "acc")
        addSensor(Sensor.TYPE_GYROSCOPE, "gyro")
        vm = SensorViewModel(app)
        rule.onNodeWithText("acc + gyro").assertExists()
        rule.onNodeWithText("acc").assertExists()
        rule.onNodeWithText(app.getString(R.string.sensor_name_six_component)).performClick()
        assertEquals(-1, opened)

        val csv = File(app.cacheDir, "sensor_exports/a.csv").apply { parentFile!!.mkdirs(); writeText("x") }
        rule.onNodeWithContentDescription(app.getString(R.string.sensor_list_menu_desc)).performClick()
        rule.onNodeWithText(app.getString(R.string.sensor_list_clear_cache)).performClick()
        assertFalse(csv.parentFile!!.exists())
    }
}
