/*
 * Wraps StationDao for station records and keeps each station's data directory in step with
 * permanent deletions, using the Context only to hand it to FileManager. Reads come back as Flows
 * for observing or as one-off suspend lists, and edits, soft deletes and renames pass the current
 * wall-clock time to the DAO. Permanent deletion looks up the record first, so its project and
 * station ids can locate the directory, then removes files before rows. Naming helpers either
 * append "(n)" until a name is free or, on restore, append a random four-letter suffix.
 */
package com.jalvovel.logger.repository

import android.content.Context
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.data.StationDao
import com.jalvovel.logger.utils.FileManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class StationRepository(
    private val stationDao: StationDao,
    private val context: Context
) {

    /**
     * 获取指定项目的活跃台站 (非回收站)
     */
    fun getActiveStations(projectId: Long): Flow<List<Station>> {
        return stationDao.getActiveStationsByProject(projectId)
    }

    /**
     * 获取回收站台站
     */
    fun getDeletedStations(): Flow<List<Station>> {
        return stationDao.getDeletedStations()
    }

    /**
     * 一次性获取所有台站（非 Flow）
     */
    suspend fun getStationsOnce(projectId: Long): List<Station> {
        return stationDao.getStationsOnce(projectId)
    }

    /**
     * 插入台站
     */
    suspend fun insertStation(station: Station): Long {
        return stationDao.insertStation(station)
    }

    /**
     * 更新台站
     */
    suspend fun updateStation(station: Station) {
        stationDao.updateStation(station)
    }

    /**
     * 根据ID获取台站
     */
    suspend fun getStationById(stationId: Long): Station? {
        return stationDao.getStationById(stationId)
    }

    /**
     * 移入回收站
     */
    suspend fun moveToRecycleBin(stationId: Long) {
        // The current time is passed as the moment the station entered the recycle bin.
        stationDao.moveToRecycleBin(stationId, System.currentTimeMillis())
    }

    /**
     * 从回收站恢复
     */
    suspend fun restoreFromRecycleBin(stationId: Long) {
        stationDao.restoreFromRecycleBin(stationId)
    }

    /**
     * 永久删除台站
     * 同时物理删除该台站的所有数据文件
     */
    suspend fun permanentlyDeleteStation(stationId: Long) {
        // 先获取台站信息，用于删除文件
        val station = stationDao.getStationByIdOnce(stationId)
        // The record supplies the projectId that locates the directory, so files go first. If no
        // record is found, no files are removed, but the database delete still runs.
        if (station != null) {
            // 物理删除数据文件
            FileManager.deleteStationDir(context, station.projectId, station.id)
        }
        // 删除数据库记录
        stationDao.permanentlyDeleteStation(stationId)
    }

    /**
     * 批量永久删除台站
     * 同时物理删除这些台站的所有数据文件
     */
    suspend fun batchPermanentlyDeleteStations(stationIds: List<Long>) {
        // Ids are handled one at a time, so if a later one throws, the earlier deletions stand.
        stationIds.forEach { stationId ->
            permanentlyDeleteStation(stationId)
        }
    }

    /**
     * 更新台站名称
     */
    suspend fun updateStationName(stationId: Long, newName: String) {
        stationDao.updateStationName(stationId, newName, System.currentTimeMillis())
    }

    /**
     * 检查项目内台站名称是否存在
     */
    suspend fun isStationNameExists(projectId: Long, stationName: String, excludeStationId: Long = 0L): Boolean {
        // excludeStationId is passed through unchanged and defaults to 0L.
        return stationDao.isStationNameExists(projectId, stationName, excludeStationId)
    }

    /**
     * 根据名称获取台站
     */
    suspend fun getStationByName(projectId: Long, stationName: String): Station? {
        return stationDao.getStationByName(projectId, stationName)
    }

    /**
     * 生成唯一台站名
     */
    suspend fun generateUniqueStationName(projectId: Long, baseName: String, excludeStationId: Long = 0L): String {
        // Each call queries the DAO once per candidate name.
        var name = baseName
        var counter = 1

        while (stationDao.isStationNameExists(projectId, name, excludeStationId)) {
            // The counter is always appended to baseName, so names do not stack: if "S01" and
            // "S01(1)" exist, the result is "S01(2)".
            name = "$baseName($counter)"
            counter++
        }

        return name
    }

    /**
     * 获取指定项目的回收站台站
     */
    fun getDeletedStationsByProject(projectId: Long): Flow<List<Station>> {
        return stationDao.getDeletedStationsByProject(projectId)
    }

    /**
     * 恢复回收站台站（名称加随机后缀）
     */
    suspend fun restoreStationWithRandomSuffix(stationId: Long): String {
        val station = stationDao.getStationById(stationId)
            ?: throw IllegalArgumentException("台站不存在: $stationId")

        // 生成4位随机字母后缀
        val randomSuffix = (1..4).map { ('A'..'Z').random() }.joinToString("")
        val newName = "${station.name}_$randomSuffix"

        // 更新台站名称
        stationDao.updateStationName(stationId, newName, System.currentTimeMillis())

        // 恢复台站
        stationDao.restoreFromRecycleBin(stationId)

        return newName
    }

    /**
     * 批量移入回收站
     */
    suspend fun batchMoveToRecycleBin(stationIds: List<Long>) {
        // One timestamp is taken so that every station in the batch gets the same deletion time.
        val currentTime = System.currentTimeMillis()
        stationIds.forEach { stationId ->
            stationDao.moveToRecycleBin(stationId, currentTime)
        }
    }

    /**
     * 批量导入台站
     * @param projectId 项目ID
     * @param prefix 名称前缀
     * @param startNum 起始数字
     * @param endNum 终止数字
     * @param step 步长
     * @param instrumentType 仪器型号（可选）
     */
    suspend fun batchCreateStations(
        projectId: Long,
        prefix: String,
        startNum: Int,
        endNum: Int,
        step: Int,
        instrumentType: String? = null
    ) {
        var currentNum = startNum
        // step must be positive, since zero or a negative step never moves currentNum past endNum.
        // If startNum > endNum, nothing is created.
        while (currentNum <= endNum) {
            // Padding uses the digit count of endNum. For example, prefix "S" with 1..12 and step
            // 5 gives width 2 and creates S01, S06 and S11.
            val stationNum = currentNum.toString().padStart(endNum.toString().length, '0')
            val baseName = "$prefix$stationNum"
            // Each name is checked after the earlier inserts in this loop, so a clash with an
            // existing name gets a "(n)" suffix.
            val uniqueName = generateUniqueStationName(projectId, baseName)

            val station = Station(
                projectId = projectId,
                name = uniqueName,
                instrumentType = instrumentType
            )
            stationDao.insertStation(station)
            currentNum += step
        }
    }

    /**
     * 永久删除指定项目的所有台站
     */
    suspend fun permanentlyDeleteStationsByProject(projectId: Long) {
        // Only the database call is made here, and no station directories are touched.
        stationDao.permanentlyDeleteStationsByProject(projectId)
    }

    /**
     * 清空回收站（物理删除所有已软删除的台站）
     */
    suspend fun clearRecycleBin() {
        // first() takes the current list of soft-deleted stations across all projects. Their
        // directories are removed before the rows are cleared.
        stationDao.getDeletedStations().first().forEach { FileManager.deleteStationDir(context, it.projectId, it.id) }
        stationDao.clearRecycleBin()
    }

    /**
     * 获取指定项目的所有台站（包括已软删除的）
     */
    fun getAllStationsByProject(projectId: Long): Flow<List<Station>> {
        return stationDao.getAllStationsByProject(projectId)
    }

    /**
     * 一次性获取所有台站（包括已软删除的）
     */
    suspend fun getAllStationsByProjectOnce(projectId: Long): List<Station> {
        return stationDao.getAllStationsByProjectOnce(projectId)
    }

    /**
     * 更新台站坐标
     */
    suspend fun updateStationCoordinates(stationId: Long, latitude: Double, longitude: Double) {
        stationDao.updateCoordinates(stationId, latitude, longitude, System.currentTimeMillis())
    }

    /**
     * 更新台站仪器型号
     */
    suspend fun updateInstrumentType(stationId: Long, instrumentType: String) {
        stationDao.updateInstrumentType(stationId, instrumentType, System.currentTimeMillis())
    }
}
