/*
 * Describes one station in a device status check, with one main device's id, name and SN plus
 * lists covering all its devices.
 */
package com.jalvovel.logger.viewmodel

/**
 * Every field after deviceName has a default, so callers need only the first six.
 */
data class DeviceCheckStation(
    val stationId: Long,
    val name: String,
    val sn: String,
    val sortOrder: Int,
    val deviceId: Long,
    val deviceName: String,
    // 多装置支持
    val sns: List<String> = emptyList(),  // 所有装置的SN
    val devices: List<DeviceCheckDevice> = emptyList(),  // 所有装置信息
    // 设备类型
    val instrumentType: String? = null,
    // 测站元数据
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val createdAt: Long = 0,
    val projectId: Long = 0,
    // 记录统计
    val recordCount: Int = 0,
    val lastRecordTime: Long? = null
)
