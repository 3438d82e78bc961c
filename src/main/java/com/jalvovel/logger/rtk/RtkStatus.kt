package com.jalvovel.logger.rtk

/** 整体运行状态。 */
data class RtkStatus(
    val state: RtkConnState = RtkConnState.IDLE,
    val detail: String = "未连接",
    val deviceId: String = "",
    val deviceName: String = "",
    val lastDataAt: Long = 0,
    val frameCount: Long = 0,
    val rawBytes: Long = 0,
)
