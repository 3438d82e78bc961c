/*
 * Carries a station's new GPS fix, with an optional stored location and an optional distance in
 * meters.
 */
package com.jalvovel.logger.viewmodel

data class GpsSaveRequest(
    val stationId: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val existing: ExistingLocationInfo?,
    val distanceMeters: Double?
)
