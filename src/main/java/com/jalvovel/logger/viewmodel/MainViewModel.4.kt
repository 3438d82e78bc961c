package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.repository.DeviceRepository
import com.jalvovel.logger.repository.StationRepository
import java.util.Locale
import java.util.concurrent.CancellationException

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException unless the manifest's application class is SeismicApp.
     */
    private val app = application as SeismicApp

    // ==================== 查台模式 ====================

    private val stationRepository = StationRepository(
        app.database.stationDao(), viewModelScope
    )
    private val deviceRepository = DeviceRepository(
        app.database.deviceDao(),
        app.database.deviceSchemaDao(),
        viewModelScope
    )

    /**
     * 获取查台台站列表（一次性查询，排序后返回，附带对应设备）
     */
    suspend fun getDeviceCheckStations(projectId: Long): List<DeviceCheckStation> {
        val result = mutableListOf<DeviceCheckStation>()
        try {
            val recordDao = app.database.recordDao()
            val stations = stationRepository.getStationsOnce(projectId)
            for (terminal in stations) {
                // Only devices with a serial number, normalized to trimmed upper case
                val devices = deviceRepository.getDevicesOnce(terminal.id)
                    .filter { it.sn.isNotBlank() }
                    .map { d -> DeviceCheckDevice(deviceId = d.id, deviceName = d.name, sn = d.sn.trim().uppercase(Locale.US)) }
                // The first device supplies the station's sn, deviceId and deviceName; with no
                // device having a serial, these become "" and 0L.
                val first = devices.firstOrNull()
                val totalCount = recordDao.getTotalRecordCount(terminal.id)
                val latestTimestamp = recordDao.getLatestRecordTimestamp(terminal.id)
                result.add(DeviceCheckStation(
                    id = terminal.id,
                    name = terminal.name,
                    sn = first?.sn ?: "",
                    sortOrder = terminal.sortOrder,
                    deviceId = first?.deviceId ?: 0L,
                    deviceName = first?.deviceName ?: "",
                    snList = devices.map { it.sn }.distinct(),
                    devices = devices,
                    instrumentType = terminal.instrumentType,
                    latitude = terminal.latitude,
                    longitude = terminal.longitude,
                    createdAt = terminal.createdAt,
                    projectId = terminal.projectId,
                    totalRecordCount = totalCount,
                    latestRecordTimestamp = latestTimestamp
                ))
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the caller's coroutine stops instead of the generic catch
            // below swallowing it.
            throw e
        } catch (e: Exception) {
            // On any other failure, log it and fall through, returning only the stations gathered
            // before the error.
            Log.e("MainViewModel", "查台模式读取台站失败: ${e.message}", e)
        }
        // Sort after the loop so partial results are ordered too; sortedBy is stable, so equal
        // sortOrder keeps repository order.
        return result.sortedBy { it.sortOrder }
    }

}
