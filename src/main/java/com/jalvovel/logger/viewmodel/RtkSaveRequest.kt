/*
 * Immutable data class holding one station position reading: its accuracy, satellite and timing
 * values, the device name and sample count.
 */
package com.jalvovel.logger.viewmodel

/**
 * Only existing and distanceMeters are nullable, so readers must handle either being absent.
 */
data class RtkSaveRequest(
    val stationId: Long,
    val lat: Double,
    val lon: Double,
    val altitude: Double,
    val stdH: Double,
    val stdV: Double,
    val fixType: String,
    val hAccuracy: Double,
    val vAccuracy: Double,
    val satellites: Int,
    val diffAge: Double,
    val deviceName: String,
    val sampleCount: Int,
    val utcPoint: String,
    val utcTime: String,
    val existing: ExistingLocationInfo?,
    val distanceMeters: Double?
)
