/*
 * Room data access for the records table: station lists come as live Flows, and counts, lookups
 * and backups use one-shot suspend queries. Inserts use IGNORE, so a row that collides with the
 * unique station/type/timestamp index is skipped instead of throwing. insertRecordsAtomically
 * wraps a batch in one transaction and reports how many rows went in. Because the station foreign
 * key is RESTRICT, a station's records have to be cleared before that station row can go.
 */
package com.jalvovel.logger.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordDao {
    /**
     * Emits a new list whenever the records table changes, newest first.
     */
    @Query("SELECT * FROM records WHERE stationId = :stationId ORDER BY timestamp DESC")
    fun getAllRecordsByStation(stationId: Long): Flow<List<Record>>

    /**
     * The visible records of a station. The same join appears in both visible-count queries, so
     * keep all three in sync.
     */
    @Query(
        "SELECT r.* FROM records r " +
            "INNER JOIN stations s ON r.stationId = s.id " +
            "WHERE r.stationId = :stationId " +
            "ORDER BY r.timestamp DESC"
    )
    fun getVisibleRecordsByStation(stationId: Long): Flow<List<Record>>

    /**
     * A single snapshot of the same rows as getAllRecordsByStation, for suspend callers that need
     * one read.
     */
    @Query("SELECT * FROM records WHERE stationId = :stationId ORDER BY timestamp DESC")
    suspend fun getAllRecordsByStationOnce(stationId: Long): List<Record>

    /**
     * Only the newest LOCATION row is returned, and older ones stay in the table; this is null
     * when the station has none.
     */
    @Query("SELECT * FROM records WHERE stationId = :stationId AND type = 'LOCATION' ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLocationRecordByStation(stationId: Long): Record?

    @Query("SELECT * FROM records WHERE stationId = :stationId AND type = 'RTK_LOCATION' ORDER BY timestamp DESC LIMIT 1")
    suspend fun getRtkLocationRecordByStation(stationId: Long): Record?

    @Query("SELECT * FROM records WHERE type = :type")
    suspend fun getRecordsByType(type: String): List<Record>

    @Query("SELECT COUNT(*) FROM records WHERE stationId = :stationId AND type = :type")
    suspend fun getRecordCountByType(stationId: Long, type: String): Int

    @Query("SELECT COUNT(*) FROM records WHERE stationId = :stationId")
    suspend fun getTotalRecordCount(stationId: Long): Int

    @Query(
        "SELECT COUNT(*) FROM records r " +
            "INNER JOIN stations s ON r.stationId = s.id " +
            "WHERE r.stationId = :stationId"
    )
    suspend fun getVisibleRecordCount(stationId: Long): Int

    /**
     * MAX over no rows yields SQL NULL, which maps to null when the station has no records.
     */
    @Query("SELECT MAX(timestamp) FROM records WHERE stationId = :stationId")
    suspend fun getLatestRecordTimestamp(stationId: Long): Long?

    @Query("SELECT * FROM records WHERE stationId = :stationId AND type = :type AND timestamp = :timestamp LIMIT 1")
    suspend fun getRecordByIdentity(stationId: Long, type: String, timestamp: Long): Record?

    @Query("SELECT * FROM records WHERE content_hash = :hash LIMIT 1")
    suspend fun getRecordByContentHash(hash: String): Record?

    @Query("UPDATE records SET content_hash = :hash WHERE id = :recordId")
    suspend fun updateRecordContentHash(recordId: Long, hash: String)

    /**
     * Counts other rows that point at the same file. For example, a path shared by records 5 and
     * 8, queried with excludeId 5, gives 1. A result of 0 means no other record refers to the
     * file.
     */
    @Query("SELECT COUNT(*) FROM records WHERE filePath = :filePath AND id != :excludeId")
    suspend fun countOtherRecordsByFilePath(filePath: String, excludeId: Long): Int

    @Query("SELECT * FROM records WHERE id = :recordId LIMIT 1")
    suspend fun getRecordById(recordId: Long): Record?

    @Query("SELECT * FROM records")
    suspend fun getAllRecordsForBackup(): List<Record>

    /**
     * Removes records whose stationId matches no station row.
     */
    @Query("DELETE FROM records WHERE stationId NOT IN (SELECT id FROM stations)")
    suspend fun deleteOrphanRecords()

    /**
     * The projects join keeps only rows whose project row exists, while the filter itself is on
     * the station's project_id.
     */
    @Query(
        "SELECT COUNT(*) FROM records r " +
            "JOIN stations s ON r.stationId = s.id " +
            "JOIN projects p ON s.project_id = p.id " +
            "WHERE s.project_id = :projectId"
    )
    suspend fun getVisibleRecordCountByProject(projectId: Long): Int

    /**
     * With IGNORE, a duplicate station/type/timestamp insert returns -1 instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRecord(record: Record): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRecords(records: List<Record>): List<Long>

    // Returns how many records were actually inserted; ignored conflicts come back as -1
    @Transaction
    suspend fun insertRecordsAtomically(records: List<Record>): Int {
        if (records.isEmpty()) return 0
        // The ids line up with the input list. For three records where the second collides, ids
        // are [7, -1, 8] and the result is 2.
        val ids = insertRecords(records)
        return ids.count { it != -1L }
    }

    @Update
    suspend fun updateRecord(record: Record)

    /**
     * Only text notes (NOTE) and audio records (their transcript) are updated; other rows are left
     * unchanged, and no error is raised.
     */
    @Query("UPDATE records SET textNote = :note WHERE id = :recordId AND type IN ('NOTE', 'AUDIO')")
    suspend fun updateRecordTextNote(recordId: Long, note: String)

    @Delete
    suspend fun deleteRecord(record: Record)

    /**
     * Clears every record of a station, which the RESTRICT foreign key requires before that
     * station row can be deleted.
     */
    @Query("DELETE FROM records WHERE stationId = :stationId")
    suspend fun deleteRecordsByStation(stationId: Long)
}
