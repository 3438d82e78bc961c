package com.jalvovel.logger.gdst

/** 一台扫描到的 GDST 设备：MAC + 名称 + RSSI + 聚合状态 */
data class GdstScanItem(
    val deviceId: String,
    val name: String,
    val rssi: Int,
    val status: GdstStatus
)
