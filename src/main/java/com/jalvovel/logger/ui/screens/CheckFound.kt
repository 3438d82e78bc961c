package com.jalvovel.logger.ui.screens

/** 「本次到场设备」条目 */
internal data class CheckFound(
    val recordId: Long = 0L,
    val sn: String,
    val at: Long,               // 扫到时间（epoch ms）
    val workState: String,
    val rssi: Int = 0,
    val statusJson: String = "",
    val deviceId: Long = 0L,
    val deviceName: String = "",
)
