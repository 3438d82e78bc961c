/*
 * Forwards record queries and writes to RecordDao. Per station, records are read either as the
 * visible set or as all of them, each as a Flow or, for all records, once. Single records are
 * found by id, by the triple of station, type and timestamp, by content hash, or as a station's
 * location or RTK location record. Only isFileReferencedByOther adds logic, turning a count of
 * other records sharing a file path into a boolean.
 */
package com.jalvovel.logger.repository

import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.RecordDao

import kotlinx.coroutines.flow.Flow

/**
 * 记录仓库：负责普通记录（图片/文字备注等）的操作
 */
class RecordRepository(private val recordDao: RecordDao) {

    // ── 可见数据 ──
    fun getVisibleRecords(stationId: Long): Flow<List<Record>> =
        recordDao.getVisibleRecordsByStation(stationId)

    /**
     * Returns the Long the DAO returns for the inserted row.
     */
    suspend fun insertRecord(record: Record): Long = recordDao.insertRecord(record)
    /**
     * Writes the whole record object, unlike updateRecordTextNote, which changes only the note.
     */
    suspend fun updateRecord(record: Record) = recordDao.updateRecord(record)

    // ── 全部数据 ──
    fun getAllRecords(stationId: Long): Flow<List<Record>> =
        recordDao.getAllRecordsByStation(stationId)

    /**
     * Backed by the same DAO query as getRecordsByStationId, so both return the same list.
     */
    suspend fun getAllRecordsOnce(stationId: Long): List<Record> =
        recordDao.getAllRecordsByStationOnce(stationId)

    /**
     * Same call as getAllRecordsOnce.
     */
    suspend fun getRecordsByStationId(stationId: Long): List<Record> =
        recordDao.getAllRecordsByStationOnce(stationId)

    // ── 文本备注查询 ──
    suspend fun getRecordById(recordId: Long): Record? =
        recordDao.getRecordById(recordId)

    /**
     * Changes only the note of the record with that id.
     */
    suspend fun updateRecordTextNote(recordId: Long, note: String) =
        recordDao.updateRecordTextNote(recordId, note)

    /**
     * Removes every record of the station in one DAO call.
     */
    suspend fun deleteRecordsByStation(stationId: Long) =
        recordDao.deleteRecordsByStation(stationId)

    /**
     * Returns null when the DAO yields no timestamp.
     */
    suspend fun getLatestRecordTimestamp(stationId: Long): Long? =
        recordDao.getLatestRecordTimestamp(stationId)

    /**
     * Counts by project rather than by station, and only visible records.
     */
    suspend fun getVisibleRecordCountByProject(projectId: Long): Int =
        recordDao.getVisibleRecordCountByProject(projectId)

    /**
     * Looks a record up by station, type and timestamp together, returning null on no match.
     */
    suspend fun getRecordByIdentity(stationId: Long, type: String, timestamp: Long): Record? =
        recordDao.getRecordByIdentity(stationId, type, timestamp)

    // ── 测站定位记录 ──
    suspend fun getLocationRecordByStation(stationId: Long): Record? =
        recordDao.getLocationRecordByStation(stationId)

    /**
     * Uses its own DAO query, separate from the plain location lookup, for the station's RTK
     * location record.
     */
    suspend fun getRtkLocationRecordByStation(stationId: Long): Record? =
        recordDao.getRtkLocationRecordByStation(stationId)

    // ── 内容哈希 ──
    suspend fun getRecordByContentHash(hash: String): Record? =
        recordDao.getRecordByContentHash(hash)

    /**
     * Stores the hash that getRecordByContentHash later matches against.
     */
    suspend fun updateContentHash(recordId: Long, hash: String) =
        recordDao.updateRecordContentHash(recordId, hash)

    /**
     * Deletes by entity.
     */
    suspend fun deleteRecord(record: Record) =
        recordDao.deleteRecord(record)

    /** 检查是否还有其他记录引用同一个文件路径（排除指定 ID） */
    suspend fun isFileReferencedByOther(filePath: String, excludeId: Long): Boolean =
        recordDao.countOtherRecordsByFilePath(filePath, excludeId) > 0
}
