package com.jalvovel.logger.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import com.jalvovel.logger.utils.LocationHelper
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var stationRepository: StationRepository
    private lateinit var recordRepository: RecordRepository
    private lateinit var locationHelper: LocationHelper

    fun createStation(projectId: Long, name: String) {
        viewModelScope.launch {
            // The name is made unique within the project before the insert, in the same coroutine.
            val stationName = stationRepository.generateUniqueStationName(projectId, name)
            stationRepository.insertStation(
                Station(
                    projectId = projectId,
                    name = stationName
                )
            )
        }
    }

    // ========== GPS 定位 ==========

    suspend fun getCurrentLocation(): Location? {
        return locationHelper.getCurrentLocation()
    }

    // 两点间球面距离（米）
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, so the result is in metres. Example: (0, 0) to (0.001, 0)
        // gives dLat ≈ 1.745e-5 rad, a ≈ 7.6e-11, and a distance of about 111.2 m.
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * asin(sqrt(a))
    }

    // 已有定位信息：优先 RTK 记录，其次 GPS 记录，最后台站坐标
    private suspend fun existingLocationInfo(
        stationId: Long,
        rtkRecord: Record?,
        gpsRecord: Record?,
        station: Station?
    ): ExistingLocationInfo? {
        if (rtkRecord != null) {
            // An RTK record without coordinates returns null here. It does not fall back to the
            // GPS record or the station.
            val lat = rtkRecord.latitude ?: return null
            val lon = rtkRecord.longitude ?: return null
            var std = ""
            try {
                val meta = JSONObject(rtkRecord.meta ?: "{}")
                if (meta.has("stdH")) {
                    // Locale.US keeps '.' as the decimal separator. With any other locale the
                    // value could render as "0,012".
                    std = String.format(Locale.US, "%.3f", meta.getDouble("stdH"))
                }
            } catch (e: Exception) {
                // 元数据无法解析时不显示 STD
            }
            // Only the RTK branch passes true for the last argument. The GPS and station branches
            // leave it at its default.
            return ExistingLocationInfo(
                "RTK 定位",
                lat,
                lon,
                if (std.isNotEmpty()) "固定解 · STD±${std}m" else "RTK",
                rtkRecord.timestamp,
                true
            )
        }
        if (gpsRecord != null) {
            val lat = gpsRecord.latitude ?: return null
            val lon = gpsRecord.longitude ?: return null
            // The accuracy is pulled from the note text, e.g. "精度3.5米" becomes "±3.5m". A missing
            // note or no match falls back to "精度未知".
            val match = Regex("精度([0-9.]+)米").find(gpsRecord.textNote ?: "")
            val accuracyText = match?.let { "±${it.groupValues[1]}m" } ?: "精度未知"
            return ExistingLocationInfo("GPS 定位", lat, lon, accuracyText, gpsRecord.timestamp)
        }
        // A station at exactly (0.0, 0.0) counts as having no coordinates. A station with only one
        // zero coordinate is still used.
        if (station != null && (station.latitude != 0.0 || station.longitude != 0.0)) {
            return ExistingLocationInfo(
                "台站坐标",
                station.latitude,
                station.longitude,
                "精度未知",
                station.createdAt
            )
        }
        return null
    }

    fun prepareGpsSave(stationId: Long, onReady: (GpsSaveRequest?) -> Unit) {
        viewModelScope.launch {
            val location = getCurrentLocation()
            // Without a fix the callback gets null, and the station and records are not queried.
            if (location == null) {
                onReady(null)
                return@launch
            }

            val station = stationRepository.getStationById(stationId)
            val existingLocation = recordRepository.getLocationRecordByStation(stationId)
            val existingRtk = recordRepository.getRtkLocationRecordByStation(stationId)
            // The RTK record takes precedence over the GPS record, which takes precedence over the
            // station.
            val existingInfo = existingLocationInfo(stationId, existingRtk, existingLocation, station)

            // 距离计算
            val dist = existingInfo?.let {
                haversineMeters(it.lat, it.lon, location.latitude, location.longitude)
            }

            onReady(
                GpsSaveRequest(
                    stationId = stationId,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    accuracy = location.accuracy,
                    existing = existingInfo,
                    distanceToRecorded = dist
                )
            )
        }
    }

    fun commitGpsSave(req: GpsSaveRequest) {
        viewModelScope.launch {
            commitGpsSaveTask(req)
        }
    }

    // ========== RTK 定位 ==========

    /**
     * 为 RTK 采样点准备保存请求，附带已有定位信息及与其的距离。
     */
    fun prepareRtkSave(
        stationId: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        stdH: Double,
        stdV: Double,
        fixType: String,
        hAccuracy: Double,
        vAccuracy: Double,
        satellites: Int,
        diffAge: Double,
        deviceName: String,
        sampleCount: Int,
        utcPoint: String,
        utcTime: String,
        onReady: (RtkSaveRequest) -> Unit
    ) {
        // The callback runs from viewModelScope, so it is skipped if the ViewModel is cleared
        // before the lookups finish.
        viewModelScope.launch {
            val station = stationRepository.getStationById(stationId)
            val existingLocation = recordRepository.getLocationRecordByStation(stationId)
            val existingRtk = recordRepository.getRtkLocationRecordByStation(stationId)
            val existingInfo = existingLocationInfo(stationId, existingRtk, existingLocation, station)

            // 距离计算
            val dist = existingInfo?.let {
                haversineMeters(it.lat, it.lon, latitude, longitude)
            }

            onReady(
                RtkSaveRequest(
                    stationId = stationId,
                    latitude = latitude,
                    longitude = longitude,
                    altitude = altitude,
                    stdH = stdH,
                    stdV = stdV,
                    fixType = fixType,
                    hAccuracy = hAccuracy,
                    vAccuracy = vAccuracy,
                    satellites = satellites,
                    diffAge = diffAge,
                    deviceName = deviceName,
                    sampleCount = sampleCount,
                    utcPoint = utcPoint,
                    utcTime = utcTime,
                    existing = existingInfo,
                    distanceToRecorded = dist
                )
            )
        }
    }
}
