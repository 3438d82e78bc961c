/*
 * Forwards device queries and writes to DeviceDao and adds no logic of its own. Reads and lookups
 * are scoped to a station id. Callers can observe a station's devices as a Flow or fetch them once
 * from a coroutine, look a device up by name or serial, insert one, and update or delete devices
 * singly or per station.
 */
package com.jalvovel.logger.repository

import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.DeviceDao

import kotlinx.coroutines.flow.Flow

/**
 * 设备仓库：掌管设备档案
 */
class DeviceRepository(private val deviceDao: DeviceDao) {

    /**
     * Returns the DAO's Flow for the station, for screens that follow the list as it changes.
     */
    fun getDevices(stationId: Long): Flow<List<Device>> {
        return deviceDao.getDevicesByStation(stationId)
    }

    /**
     * One-shot snapshot for code that needs the current list inside a coroutine rather than a
     * stream.
     */
    suspend fun getDevicesOnce(stationId: Long): List<Device> {
        return deviceDao.getDevicesByStationOnce(stationId)
    }

    suspend fun getDeviceById(deviceId: Long): Device? {
        return deviceDao.getDeviceById(deviceId)
    }

    /**
     * The name match is limited to the given station, and null comes back when nothing matches.
     */
    suspend fun findByName(stationId: Long, name: String): Device? {
        return deviceDao.findDeviceByName(stationId, name)
    }

    /**
     * Like findByName but keyed on the serial within the station, returning null on no match.
     */
    suspend fun findBySn(stationId: Long, sn: String): Device? {
        return deviceDao.findDeviceBySn(stationId, sn)
    }

    /**
     * Returns the Long the DAO returns for the inserted row.
     */
    suspend fun insertDevice(device: Device): Long {
        return deviceDao.insertDevice(device)
    }

    suspend fun updateDeviceName(deviceId: Long, name: String) {
        deviceDao.updateDeviceName(deviceId, name)
    }

    /**
     * Every field is passed through to the DAO as given.
     */
    suspend fun updateDeviceStatus(deviceId: Long, sn: String, model: String, lastSeenAt: Long, lastStatus: String) {
        deviceDao.updateDeviceStatus(deviceId, sn, model, lastSeenAt, lastStatus)
    }

    suspend fun deleteDevice(device: Device) {
        deviceDao.deleteDevice(device)
    }

    /**
     * Removes every device of the station in one DAO call.
     */
    suspend fun deleteDevicesByStation(stationId: Long) {
        deviceDao.deleteDevicesByStation(stationId)
    }

    /**
     * Counts only the given station's devices.
     */
    suspend fun getDeviceCount(stationId: Long): Int {
        return deviceDao.getDeviceCount(stationId)
    }
}
