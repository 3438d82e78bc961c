/*
 * Holds one sensor's type, name, vendor, resolution, range and power.
 */
package com.jalvovel.logger.sensor

data class SensorInfo(
    val type: Int,
    val name: String,
    val vendor: String,
    val resolution: Float,
    val maximumRange: Float,
    val power: Float
)
