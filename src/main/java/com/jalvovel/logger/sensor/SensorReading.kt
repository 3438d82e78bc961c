/*
 * Carries one emitted sample: event time in nanoseconds, wall-clock milliseconds, a display string
 * and the sample values. Equality and hashing use the same three fields and compare the array by
 * content, so equal readings hash alike.
 */
package com.jalvovel.logger.sensor

data class SensorReading(
    val timestampNs: Long,
    val utcTimeMillis: Long,
    val gpsTimeDisplay: String,
    val values: FloatArray
) {
    // The display string is derived from utcTimeMillis, so it is left out of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensorReading) return false
        if (timestampNs != other.timestampNs) return false
        if (utcTimeMillis != other.utcTimeMillis) return false
        if (!values.contentEquals(other.values)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = timestampNs.hashCode()
        result = 31 * result + utcTimeMillis.hashCode()
        result = 31 * result + values.contentHashCode()
        return result
    }
}
