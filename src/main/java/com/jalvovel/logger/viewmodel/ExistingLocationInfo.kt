/*
 * Holds a stored location with coordinates, accuracy as display text, an update time and an RTK
 * flag.
 */
package com.jalvovel.logger.viewmodel

data class ExistingLocationInfo(
    val source: String?,
    val lat: Double,
    val lon: Double,
    val accuracyText: String,
    val updatedAt: Long,
    // 是否为RTK来源
    val isRtk: Boolean = false
)
