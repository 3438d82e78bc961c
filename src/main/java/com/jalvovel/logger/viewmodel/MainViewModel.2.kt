package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.repository.DeviceRepository
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.utils.CsvTable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    
    private val app = application as SeismicApp
    private val recordRepository: RecordRepository = app.recordRepository
    private val deviceRepository: DeviceRepository = app.deviceRepository

    fun deleteDevice(deviceId: Long) {
        viewModelScope.launch {
            val device = deviceRepository.getDeviceById(deviceId) ?: return@launch
            deviceRepository.deleteDevice(device)
            // The station id comes from the row read before deletion.
            refreshDevices(device.stationId)
        }
    }

    fun renameDevice(deviceId: Long, newName: String) {
        viewModelScope.launch {
            val device = deviceRepository.getDeviceById(deviceId) ?: return@launch
            // Surrounding whitespace is dropped, and a blank result leaves the name unchanged
            // without any error.
            val normalizedName = newName.trim()
            if (normalizedName.isEmpty()) return@launch

            // Another device of the same station already uses this name
            val duplicate = deviceRepository.findByName(device.stationId, normalizedName)
            // The device's own row can match its current name, so only a different id blocks the
            // rename.
            if (duplicate != null && duplicate.id != deviceId) return@launch

            deviceRepository.updateDeviceName(deviceId, normalizedName)
            refreshDevices(device.stationId)
        }
    }

    fun saveDeviceSnapshot(
        stationId: Long,
        device: Device,
        status: GdstStatus,
        onDone: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            createDeviceSnapshotRecord(stationId, device, status)
            refreshCombinedDevices(stationId)
            refreshDevices(stationId)
            onDone(true)
        }
    }

    /**
     * Returns the inserted record id, or null after logging if building or inserting the record
     * throws.
     */
    suspend fun createDeviceSnapshotRecord(stationId: Long, device: Device, status: GdstStatus): Long? {
        return try {
            val meta = status.toMetaJson(device.id, device.name)
            val record = Record(
                stationId = stationId,
                recordType = "DEVICE_STATUS",
                timestamp = System.currentTimeMillis(),
                payload = status.formatStatus(),
                metaJson = meta
            )
            recordRepository.insertRecord(record)
        } catch (e: Exception) {
            Log.e("MainViewModel", "保存设备状态快照失败: ${e.message}", e)
            null
        }
    }


    suspend fun getDeviceSnapshotRecord(recordId: Long): Record? {
        return try {
            recordRepository.getRecordById(recordId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops instead of reporting a missing
            // record.
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "读取快照记录失败: ${e.message}")
            null
        }
    }

    /**
     * Serial numbers are trimmed, uppercased, blanks dropped and deduplicated per station, so "
     * ab1 " and "AB1" become one "AB1". Stations without rows are absent from the map.
     */
    suspend fun getProjectStationSns(projectId: Long): Map<Long, List<String>> {
        val rows = app.database.stationDao().getProjectDeviceSns(projectId)
        return rows
            .groupBy { row -> row.stationId }
            .mapValues { (_, stationRows) ->
                stationRows
                    .map { row -> row.sn.trim().uppercase() }
                    .filter { it.isNotEmpty() }
                    .distinct()
            }
    }

    suspend fun parseCoordinateCsv(fileName: String, bytes: ByteArray): CsvTable = withContext(Dispatchers.IO) {
        // The (bytes, fileName) argument order calls a different function, not this member, and
        // the parsing runs on the IO dispatcher.
        parseCoordinateCsv(bytes, fileName)
    }

}
