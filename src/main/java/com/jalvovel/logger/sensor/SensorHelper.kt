/*
 * Wraps the platform sensor service as cold flows of SensorReading, each carrying a wall-clock
 * time and a minute-second display string. Collecting a flow registers a listener, and stopping
 * collection unregisters it. A missing sensor gives a flow that completes with no readings. One
 * listener can serve the accelerometer and gyroscope together, emitting six values per event, and
 * a listing method reports which sensors exist.
 */
package com.jalvovel.logger.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class SensorHelper(private val context: Context) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Shows only minutes, seconds and milliseconds in UTC, so 125,500 ms formats as "02:05.500";
     * every flow from this instance shares it.
     */
    private val utcFormatter = SimpleDateFormat("mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Cancelling the collector ends awaitClose, which unregisters the listener; a failed trySend,
     * as on a full buffer, drops that reading.
     */
    fun observeSensor(sensorType: Int, samplingPeriodUs: Int = SensorManager.SENSOR_DELAY_GAME): Flow<SensorReading> = callbackFlow {
        val sensor = sensorManager.getDefaultSensor(sensorType)
        if (sensor == null) {
            // Closing before any registration makes the flow complete empty.
            close()
            return@callbackFlow
        }

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Shift the event's elapsed-realtime timestamp onto the wall clock
                val utcMs = System.currentTimeMillis() + (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1_000_000
                // The offset above truncates nanoseconds to milliseconds, so an event 20,000,000
                // ns older than elapsedRealtimeNanos lands 20 ms before currentTimeMillis.
                val display = utcFormatter.format(Date(utcMs)) + " UTC"
                // Copied because the framework may reuse the event's array.
                trySend(SensorReading(event.timestamp, utcMs, display, event.values.clone()))
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }

        sensorManager.registerListener(listener, sensor, samplingPeriodUs)
        awaitClose { sensorManager.unregisterListener(listener) }
    }

    fun observeSixComponent(samplingPeriodUs: Int = SensorManager.SENSOR_DELAY_GAME): Flow<SensorReading> = callbackFlow {
        val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        if (accelSensor == null || gyroSensor == null) {
            close()
            return@callbackFlow
        }

        // Slots stay zero until that sensor's first event, so an accelerometer-only start gives
        // [0, 0, 9.8, 0, 0, 0].
        var latestAccel = FloatArray(3)
        var latestGyro = FloatArray(3)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Shift the event's elapsed-realtime timestamp onto the wall clock
                val utcMs = System.currentTimeMillis() + (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1_000_000
                val display = utcFormatter.format(Date(utcMs)) + " UTC"
                // Either sensor's event emits a reading stamped with that event's own time.
                when (event.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> latestAccel = event.values.clone()
                    Sensor.TYPE_GYROSCOPE -> latestGyro = event.values.clone()
                }
                // Latest accelerometer x/y/z followed by latest gyroscope x/y/z
                val combined = floatArrayOf(
                    latestAccel.getOrElse(0) { 0f }, latestAccel.getOrElse(1) { 0f }, latestAccel.getOrElse(2) { 0f },
                    latestGyro.getOrElse(0) { 0f }, latestGyro.getOrElse(1) { 0f }, latestGyro.getOrElse(2) { 0f }
                )
                // getOrElse fills 0f where an array holds fewer than three values.
                trySend(SensorReading(event.timestamp, utcMs, display, combined))
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }

        sensorManager.registerListener(listener, accelSensor, samplingPeriodUs)
        sensorManager.registerListener(listener, gyroSensor, samplingPeriodUs)
        // One call removes the listener from both sensors.
        awaitClose { sensorManager.unregisterListener(listener) }
    }

    fun isSensorAvailable(sensorType: Int): Boolean = sensorManager.getDefaultSensor(sensorType) != null

    fun getAvailableSensors(): List<SensorInfo> {
        val list = mutableListOf<SensorInfo>()
        val hasAccel = isSensorAvailable(Sensor.TYPE_ACCELEROMETER)
        val hasGyro = isSensorAvailable(Sensor.TYPE_GYROSCOPE)

        // Name, vendor, resolution and range come from the accelerometer, while power sums both
        // sensors.
        if (hasAccel && hasGyro) {
            val a = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
            val g = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!!
            list.add(SensorInfo(SensorCategory.SIX_COMPONENT.sensorType, "${a.name} + ${g.name}", "${a.vendor}", a.resolution, a.maximumRange, a.power + g.power))
        }

        // The !! relies on the filter's availability check, and with no sensors the list ends up
        // empty.
        SensorCategory.entries.filter { it != SensorCategory.SIX_COMPONENT && isSensorAvailable(it.sensorType) }.forEach { cat ->
            val s = sensorManager.getDefaultSensor(cat.sensorType)!!
            list.add(SensorInfo(cat.sensorType, s.name, s.vendor, s.resolution, s.maximumRange, s.power))
        }
        return list
    }
}
