/*
 * Room data access for the devices table, where every lookup, count and bulk delete is scoped to
 * one station id and the rest address a device by its row id. Reads come in two forms: a Flow that
 * re-emits whenever the table changes, and suspend one-shot snapshots. No unique constraint is
 * declared on sn or name, so the find queries use LIMIT 1 and, with no ORDER BY, do not define
 * which duplicate comes back.
 */
package com.jalvovel.logger.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO for [Device].
 *
 * A Device belongs to exactly one Station and can be looked up within it by SN
 * via findDeviceBySn() or by name via findDeviceByName().
 */
@Dao
interface DeviceDao {

    /**
     * Ordered oldest first by createdAt; rows sharing a createdAt value have no defined relative
     * order.
     */
    @Query("SELECT * FROM devices WHERE stationId = :stationId ORDER BY createdAt")
    fun getDevicesByStation(stationId: Long): Flow<List<Device>>

    /**
     * Same query as getDevicesByStation, read once for callers that need a plain list.
     */
    @Query("SELECT * FROM devices WHERE stationId = :stationId ORDER BY createdAt")
    suspend fun getDevicesByStationOnce(stationId: Long): List<Device>

    @Query("SELECT * FROM devices WHERE id = :deviceId")
    suspend fun getDeviceById(deviceId: Long): Device?

    @Query("SELECT * FROM devices WHERE stationId = :stationId AND sn = :sn LIMIT 1")
    suspend fun findDeviceBySn(stationId: Long, sn: String): Device?

    @Query("SELECT * FROM devices WHERE stationId = :stationId AND name = :name LIMIT 1")
    suspend fun findDeviceByName(stationId: Long, name: String): Device?

    @Query("SELECT COUNT(*) FROM devices WHERE stationId = :stationId")
    suspend fun getDeviceCount(stationId: Long): Int

    /**
     * With id 0 Room generates a new id; with an existing id REPLACE deletes and reinserts that
     * row, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDevice(device: Device): Long

    @Delete
    suspend fun deleteDevice(device: Device)

    /**
     * Clears a station's devices while keeping the station itself; the cascade only fires when the
     * station row is deleted.
     */
    @Query("DELETE FROM devices WHERE stationId = :stationId")
    suspend fun deleteDevicesByStation(stationId: Long)

    /**
     * Affects zero rows, without any error, when deviceId does not exist.
     */
    @Query("UPDATE devices SET name = :name WHERE id = :deviceId")
    suspend fun updateDeviceName(deviceId: Long, name: String)

    /** Bump lastSeenAt + refresh status, model and SN. */
    @Query("UPDATE devices SET lastSeenAt = :lastSeenAt, lastStatus = :lastStatus, sn = :sn, model = :model WHERE id = :deviceId")
    suspend fun updateDeviceStatus(deviceId: Long, sn: String, model: String, lastSeenAt: Long, lastStatus: String)
}
