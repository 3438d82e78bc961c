package com.jalvovel.logger.data

import androidx.room.ColumnInfo

/** 测站归属设备的 SN */
data class StationDeviceSnRow(
    @ColumnInfo(name = "stationId") val stationId: Long,
    @ColumnInfo(name = "sn") val sn: String
)
