package com.jalvovel.logger.rtk

/** 定位解算统计。 */
data class RtkStats(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val stdH: Double,
    val stdV: Double,
    val count: Int,
)
