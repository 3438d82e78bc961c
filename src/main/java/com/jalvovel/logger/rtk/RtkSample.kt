/*
 * Holds one position reading that computeRtkStats averages and measures spread from.
 */
package com.jalvovel.logger.rtk

data class RtkSample(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
)
