package com.jalvovel.logger.viewmodel

/**
 * 设备状态检查中的单个装置信息
 */
data class DeviceCheckDevice(
    val deviceId: Long,
    val deviceName: String,
    val sn: String
)
