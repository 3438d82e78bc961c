package com.jalvovel.logger.rtk

/** 扫描到的有名称的蓝牙设备。 */
data class RtkDevice(
    val address: String,
    val name: String,
    val rssi: Int,
)
