/*
 * Tests SensorViewModel against Robolectric's SensorManager shadow. Fake sensors are registered,
 * events are pushed with timestamps 20 ms apart, and the main looper is idled so the view model
 * processes each one. One test covers the sensor list and per-axis band-pass filtering seen in the
 * streaming spectrogram. One covers the timed CSV recording, and one covers every way a recording
 * ends. Countdowns and time limits are driven by idling the looper for set durations.
 */
package com.jalvovel.logger.ui.viewmodel

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

/** The phone's sensors are Robolectric's SensorManager shadow; the test sends the events. */
@RunWith(RobolectricTestRunner::class)
class SensorViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * Read once so all event timestamps share one base: sample i is stamped t0 + i × 20 ms.
     */
    private val t0 = SystemClock.elapsedRealtimeNanos()

    private fun addSensor(type: Int, name: String): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        ReflectionHelpers.setField(it, "mVendor", "AOSP")
        // Sensors have to be added before a SensorViewModel is built, because each test reads its
        // sensor list right after construction.
        sm.addSensor(it)
    }

    /** Sends sample i of [values] at 50 Hz, letting the collector run after each. */
    private fun send(sensor: Sensor, range: IntRange, values: (Int) -> FloatArray) = range.forEach { i ->
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(values(i)).setTimestamp(t0 + i * 20_000_000L).build())
        // Idling after every event lets the view model handle each sample before the next arrives.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the newest spectrogram column and returns the bin with the largest magnitude, along
     * with that magnitude.
     */
    private fun peak(vm: SensorViewModel): Pair<Int, Float> =
        vm.streamingSpectrogram.value.last().mag.withIndex().maxBy { it.value }.let { it.index to it.value }

    @Test
    fun listsSensorsAndFiltersEachAxisApartIntoTheSpectrogram() {
        val acc = addSensor(Sensor.TYPE_ACCELEROMETER, "acc")
        addSensor(Sensor.TYPE_GYROSCOPE, "gyro")
        addSensor(Sensor.TYPE_PRESSURE, "baro")
        val vm = SensorViewModel(app)
        // An extra entry of type -1, named after the accelerometer and gyroscope together, comes
        // before the three real sensors in the order they were added.
        assertEquals(listOf(-1, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE),
            vm.availableSensors.value.map { it.type })
        assertEquals("acc + gyro", vm.availableSensors.value[0].name)

        vm.startMonitoring(Sensor.TYPE_ACCELEROMETER)
        // The band is passed as strings, as typed into text fields, so parsing is part of what is
        // tested.
        vm.setFilterFreqs("2", "20")
        shadowOf(Looper.getMainLooper()).idle()
        // X: 6.25 Hz (bin 16 of 128 at 50 Hz), in band; Y: 0.39 Hz (bin 1), below the band; Z: gravity.
        val signal = { i: Int -> floatArrayOf(sin(2 * PI * 16 * i / 128).toFloat(), sin(2 * PI * i / 128).toFloat(), 9.81f) }
        // 384 samples are three times the 128-point length the bins are counted in.
        send(acc, 0 until 384, signal)
        val (xBin, xPeak) = peak(vm)
        assertEquals(16, xBin)
        vm.selectAxis(1)
        val y = vm.streamingSpectrogram.value.last().mag
        // At bin 16, Y must hold under 1 % of X's peak, showing the axes are filtered apart. Y's
        // own maximum must stay under a third of it, since 0.39 Hz is below the 2 Hz edge.
        assertTrue("Y holds none of X's sine", y[16] < xPeak / 100)
        assertTrue("Y's sine lies below the band", y.max() < xPeak / 3)

        // A low cut-off alone (no high cut-off) still passes the sine.
        vm.selectAxis(0)
        // The next batch continues from sample 384, so the timestamps keep rising past the first
        // run.
        vm.setFilterFreqs("2", "0")
        send(acc, 384 until 768, signal)
        // The sine must still peak in bin 16 and keep more than half the band-pass peak.
        assertEquals(16 to true, peak(vm).let { it.first to (it.second > xPeak / 2) })
        vm.stopMonitoring()
    }

    @Test
    fun timedRecordingWritesTheCsv() {
        val acc = addSensor(Sensor.TYPE_ACCELEROMETER, "acc")
        val locale = Locale.getDefault()
        // The previous locale is saved first and set back at the end, so later tests keep theirs.
        Locale.setDefault(Locale.GERMANY) // a decimal comma must not reach the CSV
        val vm = SensorViewModel(app)
        vm.startMonitoring(Sensor.TYPE_ACCELEROMETER)
        // A one-second recording: the 50 samples sent at 50 Hz fill it exactly, and one more
        // second of idling ends it and freezes the display.
        vm.startTimedRecording(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // 2 s countdown, then the next UTC second
        assertTrue(vm.isRecording.value)
        // Worked: X = 1 and Y = 0.5 come out as 100 and 50, and Z = i comes out as i × 100. Values
        // are scaled by 100, from m/s² to the Gal named in the unit line.
        send(acc, 0 until 50) { floatArrayOf(1f, 0.5f, it.toFloat()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(DisplayMode.FROZEN, vm.displayMode.value)

        // The file has eight '#' lines and the column header before the data, which is why data
        // starts at index 9.
        val lines = File(vm.exportFilePath.value!!).readLines()
        assertEquals(listOf("# 传感器: 加速度计", "# 用户名: 未知"), lines.take(2))
        // The interval is measured on wall-clock event times, so only its presence is checked.
        assertEquals(listOf("# 手机型号", "# GPS坐标", "# 单位: Gal", "# GPS开始时间", "# 采样间隔", "# 数据条数: 50", "time_s,X,Y,Z"),
            lines.subList(2, 9).map { if (it.contains("数据条数") || it.contains("单位")) it else it.substringBefore(":") })
        assertEquals(50, lines.size - 9)
        // Time starts at 0.000 and the values use dots despite the German locale.
        assertEquals("0.000,100.000000,50.000000,0.000000", lines[9])
        assertTrue(lines[10].endsWith(",100.000000,50.000000,100.000000"))
        assertTrue(lines[6].matches(Regex("# 采样间隔: \\d+\\.\\d{4}s")))
        vm.stopMonitoring()
        Locale.setDefault(locale)
    }

    @Test
    fun stopDuringTheCountdownSwitchingSensorAndTheTenMinuteCapEndTheRecording() {
        val acc = addSensor(Sensor.TYPE_ACCELEROMETER, "acc")
        val gyro = addSensor(Sensor.TYPE_GYROSCOPE, "gyro")
        val vm = SensorViewModel(app)
        val looper = shadowOf(Looper.getMainLooper())
        val one = { _: Int -> floatArrayOf(1f, 0.5f, 0f) }
        vm.startMonitoring(Sensor.TYPE_ACCELEROMETER)
        // Stop during the countdown: no recording starts afterwards.
        vm.startRecording()
        looper.idleFor(Duration.ofSeconds(1))
        // Stopping during the countdown returns null because no file exists yet. Idling 3 s more
        // shows the countdown does not start a recording later.
        assertEquals(null, vm.stopRecording(app))
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(false, vm.isRecording.value)

        // Switching sensor clears a countdown, and stops and saves a recording.
        vm.refreshDisplay()
        vm.startRecording()
        looper.idleFor(Duration.ofSeconds(1))
        // Switching sensor during a countdown must clear the countdown text.
        vm.startMonitoring(Sensor.TYPE_GYROSCOPE)
        assertEquals("", vm.countdownText.value)
        vm.startRecording()
        looper.idleFor(Duration.ofSeconds(3))
        // Five gyroscope samples are recorded. Switching back to the accelerometer stops and saves
        // the recording, so the five accelerometer samples are not added.
        send(gyro, 0 until 5, one)
        vm.startMonitoring(Sensor.TYPE_ACCELEROMETER)
        send(acc, 5 until 10, one)
        // The sample count stays 5, and the file holds those 5 rows plus 9 header lines.
        assertEquals(false to 5, vm.isRecording.value to vm.recordingSampleCount.value)
        assertEquals(5 + 9, File(vm.exportFilePath.value!!).readLines().size)

        // A recording that reaches 10 minutes stops and is saved.
        vm.refreshDisplay()
        vm.startRecording()
        looper.idleFor(Duration.ofSeconds(3))
        send(acc, 0..0, one)
        // Worked: 31 000 × 20 ms = 620 s, past the 600 s cap. The recording ends, yet both samples
        // reach the file (2 + 9 lines), so the sample over the cap is kept.
        send(acc, 31_000..31_000, one) // 620 s after the first
        assertEquals(false, vm.isRecording.value)
        assertEquals(2 + 9, File(vm.exportFilePath.value!!).readLines().size)
        vm.stopMonitoring()
    }
}
