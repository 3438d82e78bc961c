/*
 * Describes each supported sensor as one enum constant. Each constant carries its Android sensor
 * type, its text and unit, a raw-to-display factor, its axis labels, a sampling delay and a buffer
 * capacity. SIX_COMPONENT is virtual and takes type -1, so it is never matched for a platform
 * sensor type. The companion maps sensor types and categories to constants and string resources.
 * conversionForAxis picks the factor for each axis of a reading.
 */
package com.jalvovel.logger.sensor

import android.hardware.Sensor
import android.hardware.SensorManager
import com.jalvovel.logger.R

enum class SensorCategory(
    val sensorType: Int,
    val displayName: String,
    val unit: String,
    val conversionFactor: Float,
    val hasMultiAxis: Boolean,
    val axisLabels: List<String>,
    val recommendedDelay: Int,
    val bufferCapacity: Int,
) {
    /**
     * Android reports acceleration in m/s², and multiplying by 100 gives Gal (cm/s²): 9.81 m/s²
     * becomes 981 Gal.
     */
    ACCELEROMETER(
        sensorType = Sensor.TYPE_ACCELEROMETER,
        displayName = "加速度计",
        unit = "Gal",
        conversionFactor = 100f,
        hasMultiAxis = true,
        axisLabels = listOf("X", "Y", "Z"),
        recommendedDelay = SensorManager.SENSOR_DELAY_GAME,
        bufferCapacity = 3000,
    ),
    GYROSCOPE(
        sensorType = Sensor.TYPE_GYROSCOPE,
        displayName = "陀螺仪",
        unit = "rad/s",
        conversionFactor = 1f,
        hasMultiAxis = true,
        axisLabels = listOf("X", "Y", "Z"),
        recommendedDelay = SensorManager.SENSOR_DELAY_GAME,
        bufferCapacity = 3000,
    ),
    /** Virtual sensor: accelerometer + gyroscope as a 6-component data point (Gal + rad/s). */
    SIX_COMPONENT(
        sensorType = -1,
        displayName = "六分量运动计",
        unit = "Gal/rad/s",
        conversionFactor = 100f,   // accel part in Gal; angular velocity unchanged
        hasMultiAxis = true,
        axisLabels = listOf("X", "Y", "Z", "Rx", "Ry", "Rz"),
        recommendedDelay = SensorManager.SENSOR_DELAY_GAME,
        bufferCapacity = 6000,
    ),
    MAGNETIC_FIELD(
        sensorType = Sensor.TYPE_MAGNETIC_FIELD,
        displayName = "磁力计",
        unit = "μT",
        conversionFactor = 1f,
        hasMultiAxis = true,
        axisLabels = listOf("X", "Y", "Z"),
        recommendedDelay = SensorManager.SENSOR_DELAY_UI,
        bufferCapacity = 900,
    ),
    PRESSURE(
        sensorType = Sensor.TYPE_PRESSURE,
        displayName = "气压计",
        unit = "hPa",
        conversionFactor = 1f,
        hasMultiAxis = false,
        axisLabels = listOf("压力"),
        recommendedDelay = SensorManager.SENSOR_DELAY_NORMAL,
        bufferCapacity = 1500,
    ),
    LIGHT(
        sensorType = Sensor.TYPE_LIGHT,
        displayName = "光线传感器",
        unit = "lx",
        conversionFactor = 1f,
        hasMultiAxis = false,
        axisLabels = listOf("照度"),
        recommendedDelay = SensorManager.SENSOR_DELAY_UI,
        bufferCapacity = 900,
    ),
    PROXIMITY(
        sensorType = Sensor.TYPE_PROXIMITY,
        displayName = "距离传感器",
        unit = "cm",
        conversionFactor = 1f,
        hasMultiAxis = false,
        axisLabels = listOf("距离"),
        recommendedDelay = SensorManager.SENSOR_DELAY_UI,
        bufferCapacity = 900,
    );

    companion object {
        /**
         * SIX_COMP is the same constant as SIX_COMPONENT under a second name, so the two always
         * compare equal.
         */
        val SIX_COMP = SIX_COMPONENT

        /**
         * This searches the constants in declaration order and returns the first one whose
         * sensorType matches, or null when none does.
         */
        fun fromSensorType(type: Int): SensorCategory? =
            values().find { it.sensorType == type }

        /**
         * The when is an expression over the enum plus null, so it must cover every constant; a
         * new constant will not compile until it is mapped here.
         */
        fun displayNameResId(category: SensorCategory?): Int = when (category) {
            ACCELEROMETER -> R.string.sensor_name_accelerometer
            GYROSCOPE -> R.string.sensor_name_gyroscope
            SIX_COMPONENT -> R.string.sensor_name_six_component
            MAGNETIC_FIELD -> R.string.sensor_name_magnetic_field
            PRESSURE -> R.string.sensor_name_pressure
            LIGHT -> R.string.sensor_name_light
            PROXIMITY -> R.string.sensor_name_proximity
            null -> R.string.sensor_list_no_sensors
        }

        /**
         * Only the single-axis categories get an axis resource, and that resource is chosen by
         * category alone. Every multi-axis category, and null, returns null.
         */
        fun axisLabelResId(category: SensorCategory?, axis: Int): Int? {
            return when (category) {
                PRESSURE -> R.string.sensor_axis_pressure
                LIGHT -> R.string.sensor_axis_illuminance
                PROXIMITY -> R.string.sensor_axis_distance
                else -> null
            }
        }
    }

    /** Get the raw-to-display conversion factor for a given axis. */
    fun conversionForAxis(axis: Int): Float = when (this) {
        // For SIX_COMPONENT, axis 1 at 0.5 m/s² displays as 50 Gal, while axis 4 at 0.5 rad/s
        // stays 0.5. Every other category applies conversionFactor whatever the axis.
        SIX_COMPONENT -> if (axis < 3) conversionFactor else 1f  // 0-2 accel (m/s²→Gal), 3-5 gyro (no conversion)
        else -> conversionFactor
    }
}
