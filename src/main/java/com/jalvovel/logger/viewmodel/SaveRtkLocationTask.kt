/*
 * Saves an RTK position fix received over BLE for a station. run packs the fix quality into
 * RtkMeta JSON and builds a readable summary note. It then updates the station's existing
 * RTK_LOCATION record, or inserts one if there is none. Finally it overwrites the station's
 * coordinates with the fix. onComplete gets true only after both writes return, and false if any
 * step throws.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.rtk.RtkMeta
import com.jalvovel.logger.rtk.rtkFixLabel
import java.util.Locale

/**
 * RTK 定位记录任务：创建或更新 RTK_LOCATION 记录，并更新台站坐标
 */
class SaveRtkLocationTask(
    private val altitude: Double,
    private val stdH: Double,
    private val stdV: Double,
    private val fixType: String,
    private val hAccuracy: Double,
    private val vAccuracy: Double,
    private val satellites: Int,
    private val diffAge: Double,
    private val deviceName: String,
    private val utcPoint: String,
    private val utcTime: String,
    private val latitude: Double,
    private val longitude: Double,
    private val sampleCount: Int,
    private val model: MainViewModel,
    private val stationId: Long,
    private val onComplete: (Boolean) -> Unit
) {
    suspend fun run() {
        try {
            // Source is always "BLE" here.
            val rtkMeta = RtkMeta(
                alt = altitude,
                stdH = stdH,
                stdV = stdV,
                fixType = fixType,
                hAcc = hAccuracy,
                vAcc = vAccuracy,
                satellites = satellites,
                diffAge = diffAge,
                source = "BLE",
                deviceName = deviceName,
                utcPoint = utcPoint,
                utcTime = utcTime
            )

            val metaJson = rtkMeta.toJson()

            // Example: latitude 30.5, longitude 114.25, altitude 12.3, stdH 0.012 and 20 samples
            // give "N30.500000000, E114.250000000 · 高程 12.30m · <fix label> · STD±0.012m · 20帧".
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            val noteText = "N${String.format(Locale.US, "%.9f", latitude)}, " +
                    "E${String.format(Locale.US, "%.9f", longitude)} · " +
                    "高程 ${String.format(Locale.US, "%.2fm", altitude)} · " +
                    rtkFixLabel(fixType) + " · " +
                    "STD±${String.format(Locale.US, "%.3fm", stdH)} · " +
                    "${sampleCount}帧"

            // A record found here is updated in place through copy. Its id, station and type stay
            // the same, while the time, note, coordinates and meta are replaced. Repeated fixes
            // therefore replace the earlier values instead of adding records.
            val existingRecord = model.recordRepository.getRtkLocationRecordByStation(stationId)
            
            if (existingRecord != null) {
                val updatedRecord = existingRecord.copy(
                    timestamp = System.currentTimeMillis(),
                    textNote = noteText,
                    latitude = latitude,
                    longitude = longitude,
                    meta = metaJson
                )
                model.recordRepository.updateRecord(updatedRecord)
                Log.d("MainViewModel", "RTK_LOCATION 记录已更新: $noteText")
            } else {
                val record = Record(
                    stationId = stationId,
                    type = "RTK_LOCATION",
                    timestamp = System.currentTimeMillis(),
                    filePath = null,
                    textNote = noteText,
                    latitude = latitude,
                    longitude = longitude,
                    meta = metaJson
                )
                model.recordRepository.insertRecord(record)
                Log.d("MainViewModel", "RTK_LOCATION 记录已创建: $noteText")
            }

            // 更新台站坐标为 RTK 高精度坐标
            model.stationRepository.updateStationCoordinates(stationId, latitude, longitude)
            Log.d("MainViewModel", "台站坐标已更新为 RTK: stationId=$stationId, lat=$latitude, lon=$longitude")

            // This runs only when the record write and the station coordinate update both return
            // without throwing. If the station update throws after the record was written,
            // onComplete gets false even though the new record stays saved.
            onComplete(true)
        } catch (e: Exception) {
            Log.e("MainViewModel", "保存 RTK 记录失败: ${e.message}", e)
            onComplete(false)
        }
    }
}
