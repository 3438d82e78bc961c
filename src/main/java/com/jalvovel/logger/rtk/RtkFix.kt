package com.jalvovel.logger.rtk

/** 一帧 RTK 定位结果；RtkFix() 表示尚无定位。 */
data class RtkFix(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val fixType: String = RTK_FIX_NONE,
    val timestampMs: Long = 0L,
    val valid: Boolean = false,
    val hAccuracy: Double = -1.0,
    val vAccuracy: Double = -1.0,
    val satellites: Int = 0,
    val diffAge: Double = -1.0,
    val utcTime: String = "",
)
