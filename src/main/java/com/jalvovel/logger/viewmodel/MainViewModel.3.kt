package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CoordinateImportPlan
import com.jalvovel.logger.utils.CsvTable
import com.jalvovel.logger.utils.StationNameAlignment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Construction fails with ClassCastException if the application is not a SeismicApp.
     */
    private val app = application as SeismicApp

    private val recordRepository = RecordRepository(
        app.database.recordDao(),
        app.database.stationDao()
    )

    /**
     * 生成坐标导入预览（不写入数据库）。
     */
    suspend fun buildCoordinateImportPlan(
        projectId: Long,
        table: CsvTable,
        stationCol: Int,
        latCol: Int,
        lonCol: Int,
        type: String,
        looseMatch: Boolean,
    ): CoordinateImportPlan = withContext(Dispatchers.IO) {
        // Stations are read once as id-name pairs, and matching runs against this snapshot without
        // writing anything.
        val stations = app.database.stationDao()
            .getStationsOnce(projectId)
            .map { it.id to it.name }
        CoordinateCsvImporter.buildPlan(
            table,
            type,
            stations,
            stationCol,
            latCol,
            lonCol,
            System.currentTimeMillis(),
            looseMatch,
        )
    }

    /**
     * 单点定位：按选中的 CSV 行生成待写入的坐标记录（不落库）。
     */
    suspend fun buildSingleCoordinateRecord(
        stationId: Long,
        table: CsvTable,
        rowIndex: Int,
        latCol: Int,
        lonCol: Int,
        type: String,
    ): Record = withContext(Dispatchers.IO) {
        buildSingleRecord(table, rowIndex, stationId, latCol, lonCol, type)
    }

    /**
     * 单点定位：落库一条坐标记录，返回新插入的 id。
     */
    suspend fun applySingleCoordinateRecord(record: Record): Long =
        withContext(Dispatchers.IO) {
            app.database.recordDao().insertRecord(record)
        }

    /**
     * 应用坐标导入计划。
     */
    suspend fun applyCoordinateImport(plan: CoordinateImportPlan): Int =
        withContext(Dispatchers.IO) {
            runCoordinateImport(plan, this@MainViewModel)
        }

    /** 构建“修复台站名称”预览数据。 */
    suspend fun previewStationNameAlignment(projectId: Long): List<StationRenameItem> {
        val allStations = app.database.stationDao()
            .getStationsOnce(projectId)
            .map { it.id to it.name }
        return StationNameAlignment.compute(allStations)
            .map { StationRenameItem(it.id, it.oldName, it.newName, it.conflict) }
    }

    /** 应用“修复台站名称”（跳过冲突项与未变化项），返回更新数量。 */
    suspend fun applyStationNameAlignment(items: List<StationRenameItem>): Int {
        // Conflicting items and unchanged names are dropped, so only real, non-conflicting renames
        // reach the DAO.
        val updates = items
            .filter { !it.conflict && it.oldName != it.newName }
            .map { it.id to it.newName }
        // With nothing to rename, the DAO is never called and the count is 0.
        if (updates.isEmpty()) return 0
        return app.database.stationDao().applyStationNameAlignment(updates)
    }

    /**
     * 完成查台后：在当前台站下写入一条"设备状态快照"记录（类型 = DEVICE_STATUS）。
     * 写入失败时记录日志并返回 null。
     */
    suspend fun createStationCheckSnapshotRecord(
        stationId: Long,
        deviceId: Long,
        deviceName: String?,
        status: GdstStatus,
        foundAt: Long,
        startedAt: Long,
    ): Long? {
        return try {
            val meta = JSONObject(
                status.toMetaJson(deviceId, deviceName)
            ).apply {
                // put replaces any key of the same name already produced by toMetaJson, so these
                // two times always win.
                put("checkAt", foundAt)
                put("startedAt", startedAt)
            }
            // The record is timestamped at foundAt, not startedAt. Both times are also kept in
            // meta.
            recordRepository.insertRecord(
                Record(
                    stationId = stationId,
                    type = "DEVICE_STATUS",
                    timestamp = foundAt,
                    value = status.formatStatus(),
                    meta = meta.toString()
                )
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of being turned into a null result by
            // the generic catch below. On the JVM, kotlinx's CancellationException is this same
            // type.
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "完成查台写入快照失败: ${e.message}", e)
            null
        }
    }

}
