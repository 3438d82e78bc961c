/*
 * Reads and writes station rows through Room, using deleted_at as a soft-delete flag.
 * Active-station queries filter on deleted_at IS NULL, and recycle-bin queries filter on IS NOT
 * NULL. moveToRecycleBin and restoreFromRecycleBin switch a row between the two states, and the
 * DELETE queries remove rows for good. The Flow variants run their query again whenever the
 * stations table changes.
 */
package com.jalvovel.logger.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * 测站 DAO
 */
@Dao
interface StationDao {
    
    /**
     * Returns the new row id. With the default abort strategy, a name already used in the same
     * project throws a constraint exception.
     */
    @Insert
    suspend fun insertStation(station: Station): Long

    /**
     * Ids come back in list order. Room runs the batch in one transaction, so a single duplicate
     * name rolls back every insert in it.
     */
    @Insert
    suspend fun insertStations(stations: List<Station>): List<Long>
    
    /**
     * Matches the row by id and writes every column as given, so the caller must set updatedAt
     * itself.
     */
    @Update
    suspend fun updateStation(station: Station)
    
    /**
     * Names are sorted with SQLite's default binary collation, so "10" comes before "2".
     */
    @Query("SELECT * FROM stations WHERE project_id = :projectId AND deleted_at IS NULL ORDER BY name ASC")
    fun getActiveStationsByProject(projectId: Long): Flow<List<Station>>
    
    /**
     * Same query as getActiveStationsByProject, returned once instead of as a stream.
     */
    @Query("SELECT * FROM stations WHERE project_id = :projectId AND deleted_at IS NULL ORDER BY name ASC")
    suspend fun getStationsOnce(projectId: Long): List<Station>
    
    @Query("SELECT * FROM stations WHERE project_id = :projectId AND deleted_at IS NULL ORDER BY name ASC")
    suspend fun getAllStationsByProjectOnce(projectId: Long): List<Station>
    
    @Query("SELECT * FROM stations WHERE project_id = :projectId AND deleted_at IS NULL ORDER BY name ASC")
    fun getAllStationsByProject(projectId: Long): Flow<List<Station>>
    
    // 所有项目的测站（用于备份导出）
    // 注意：使用 deleted_at IS NULL 正常查询，回收站由专用接口处理
    @Query("SELECT * FROM stations WHERE deleted_at IS NULL ORDER BY project_id ASC, name ASC")
    suspend fun getAllStationsForBackup(): List<Station>
    
    /**
     * Has no deleted_at filter, so it also returns recycled stations. Returns null for an unknown
     * id.
     */
    @Query("SELECT * FROM stations WHERE id = :stationId")
    suspend fun getStationByIdOnce(stationId: Long): Station?

    @Query("SELECT * FROM stations WHERE id = :stationId")
    suspend fun getStationById(stationId: Long): Station?

    @Query(
        """
        SELECT d.stationId AS stationId, d.sn AS sn
        FROM devices d
        INNER JOIN stations s ON s.id = d.stationId
        WHERE s.project_id = :projectId
        """
    )
    /**
     * This has no deleted_at filter and is scoped by the station's project_id, so SNs of
     * recycled stations are included.
     */
    suspend fun getProjectDeviceSns(projectId: Long): List<StationDeviceSnRow>
    
    /**
     * One row per active station: how many RTK, photo and GPS records and devices it has.
     */
    @Query(
        """
        SELECT s.id AS stationId,
            (SELECT COUNT(*) FROM records r WHERE r.stationId = s.id AND r.type = 'RTK_LOCATION') AS rtk,
            (SELECT COUNT(*) FROM records r WHERE r.stationId = s.id AND r.type = 'PHOTO') AS photo,
            (SELECT COUNT(*) FROM records r WHERE r.stationId = s.id AND r.type = 'LOCATION') AS gps,
            (SELECT COUNT(*) FROM devices d WHERE d.stationId = s.id) AS deviceCount
        FROM stations s
        WHERE s.project_id = :projectId AND s.deleted_at IS NULL
        """
    )
    suspend fun getStationTags(projectId: Long): List<StationTagRow>
    
    /**
     * Removes recycled stations of the project as well as active ones.
     */
    @Query("DELETE FROM stations WHERE project_id = :projectId")
    suspend fun permanentlyDeleteStationsByProject(projectId: Long)
    
    @Query("DELETE FROM stations WHERE id = :stationId")
    suspend fun permanentlyDeleteStation(stationId: Long)
    
    @Query("SELECT COUNT(*) FROM stations WHERE project_id = :projectId AND deleted_at IS NULL")
    suspend fun getActiveStationCount(projectId: Long): Int
    
    /**
     * Lists recycled stations from every project, most recently deleted first.
     */
    @Query("SELECT * FROM stations WHERE deleted_at IS NOT NULL ORDER BY deleted_at DESC")
    fun getDeletedStations(): Flow<List<Station>>
    
    @Query("SELECT * FROM stations WHERE project_id = :projectId AND deleted_at IS NOT NULL ORDER BY deleted_at DESC")
    fun getDeletedStationsByProject(projectId: Long): Flow<List<Station>>
    
    /**
     * The timestamp given here is what permanentlyDeleteOldStations compares against later.
     * updated_at is left unchanged.
     */
    @Query("UPDATE stations SET deleted_at = :timestamp WHERE id = :stationId")
    suspend fun moveToRecycleBin(stationId: Long, timestamp: Long)
    
    /**
     * The unique index already blocks duplicates, including recycled rows, so a restored station
     * cannot clash with an active name.
     */
    @Query("UPDATE stations SET deleted_at = NULL WHERE id = :stationId")
    suspend fun restoreFromRecycleBin(stationId: Long)
    
    @Query("DELETE FROM stations WHERE deleted_at IS NOT NULL")
    suspend fun clearRecycleBin()
    
    /**
     * The comparison is strict. With threshold = now − 2,592,000,000 ms (30 days), only rows
     * deleted earlier than that are removed.
     */
    @Query("DELETE FROM stations WHERE deleted_at IS NOT NULL AND deleted_at < :threshold")
    suspend fun permanentlyDeleteOldStations(threshold: Long)
    
    @Query("SELECT COUNT(*) FROM stations WHERE project_id = :projectId AND deleted_at IS NOT NULL")
    suspend fun getDeletedStationCount(projectId: Long): Int
    
    /**
     * Throws if newName is already used in the project, including by a recycled station.
     */
    @Query("UPDATE stations SET name = :newName, updated_at = :timestamp WHERE id = :stationId")
    suspend fun updateStationName(stationId: Long, newName: String, timestamp: Long)
    
    /**
     * Leaves updated_at untouched, which is why applyStationNameAlignment uses it.
     */
    @Query("UPDATE stations SET name = :newName WHERE id = :stationId")
    suspend fun renameStationNameOnly(stationId: Long, newName: String)
    
    @Query("UPDATE stations SET latitude = :latitude, longitude = :longitude, updated_at = :timestamp WHERE id = :stationId")
    suspend fun updateCoordinates(stationId: Long, latitude: Double, longitude: Double, timestamp: Long)

    @Query("UPDATE stations SET instrument_type = :instrumentType, updated_at = :timestamp WHERE id = :stationId")
    suspend fun updateInstrumentType(stationId: Long, instrumentType: String?, timestamp: Long)

    /**
     * LIMIT 1 has no effect on results, because the unique index allows at most one match.
     */
    @Query("SELECT * FROM stations WHERE project_id = :projectId AND name = :stationName AND deleted_at IS NULL LIMIT 1")
    suspend fun getStationByName(projectId: Long, stationName: String): Station?
    
    @Query("SELECT EXISTS(SELECT 1 FROM stations WHERE project_id = :projectId AND name = :stationName AND deleted_at IS NULL AND id != :excludeStationId)")
    suspend fun isStationNameExists(projectId: Long, stationName: String, excludeStationId: Long = 0): Boolean
    
    /** 逐个重命名测站（不更新 updated_at），返回处理的条数 */
    @Transaction
    suspend fun applyStationNameAlignment(items: List<Pair<Long, String>>): Int {
        var count = 0
        for ((stationId, newName) in items) {
            // SQLite checks uniqueness per statement. Swapping A and B in one batch therefore
            // fails on the first rename, and the transaction rolls back every rename.
            renameStationNameOnly(stationId, newName)
            // The count goes up even when no row has that id, because a zero-row update does not
            // fail.
            count++
        }
        // Whenever the method returns normally, this equals items.size.
        return count
    }
    
    /**
     * Removes stations whose project_id matches no existing project row.
     */
    @Query("DELETE FROM stations WHERE project_id NOT IN (SELECT id FROM projects)")
    suspend fun deleteOrphanStations()
}
