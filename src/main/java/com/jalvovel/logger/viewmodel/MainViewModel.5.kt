package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as SeismicApp
    private val stationRepository: StationRepository = app.stationRepository
    private val recordRepository: RecordRepository = app.recordRepository

    suspend fun getStationRecordStats(stationIds: List<Long>): Map<Long, Pair<Int, Long?>> {
        return try {
            val recordDao = app.database.recordDao()
            stationIds.associateWith { stationId ->
                val count = recordDao.getTotalRecordCount(stationId)
                val latestTime = recordDao.getLatestRecordTimestamp(stationId)
                Pair(count, latestTime)
            }
        } catch (e: CancellationException) {
            // CancellationException must be rethrown so that coroutine cancellation still
            // propagates instead of being swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "查台统计刷新失败: ${e.message}")
            // Any failure discards all stats and returns an empty map, never a partial one.
            emptyMap()
        }
    }

    suspend fun getStationCheckChanges(projectId: Long, since: Long): Map<Long, List<com.jalvovel.logger.data.Record>> {
        val result = mutableMapOf<Long, List<com.jalvovel.logger.data.Record>>()
        try {
            val recordDao = app.database.recordDao()
            val stations = stationRepository.getStationsOnce(projectId)
            for (station in stations) {
                val records = recordDao.getAllRecordsByStationOnce(station.id)
                // The lower bound is inclusive, so a record stamped exactly at since counts as
                // changed.
                val changed = records.filter { it.timestamp >= since }
                if (changed.isNotEmpty()) {
                    result[station.id] = changed
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "查台变更统计失败: ${e.message}", e)
        }
        // On failure, stations processed before the error are still returned.
        return result
    }

    val isNavigating: StateFlow<Boolean> = app.stateStore.isNavigating

    // 记录列表缓存（避免重复创建 stateIn）
    private val recordsFlowCache = HashMap<Long, StateFlow<List<com.jalvovel.logger.data.Record>>>()
    private val allRecordsFlowCache = HashMap<Long, StateFlow<List<com.jalvovel.logger.data.Record>>>()

    /** 获取台站的可见记录列表 */
    fun getRecords(stationId: Long): StateFlow<List<com.jalvovel.logger.data.Record>> {
        // One StateFlow per station. Eagerly starts collecting in viewModelScope right away and
        // keeps going until the ViewModel is cleared. Readers see emptyList() until the first
        // emission.
        return recordsFlowCache.getOrPut(stationId) {
            recordRepository.getVisibleRecords(stationId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        }
    }

    /** 获取台站的全部记录列表 */
    fun getAllRecords(stationId: Long): StateFlow<List<com.jalvovel.logger.data.Record>> {
        return allRecordsFlowCache.getOrPut(stationId) {
            recordRepository.getAllRecords(stationId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        }
    }

    /** 清除指定台站的记录列表缓存 */
    fun refreshRecords(stationId: Long) {
        // The next getRecords/getAllRecords call builds a fresh StateFlow. Anyone already holding
        // the old one keeps it.
        recordsFlowCache.remove(stationId)
        allRecordsFlowCache.remove(stationId)
        android.util.Log.d("MainViewModel", "已刷新台站 $stationId 的记录列表")
    }

    /**
     * Both IDs stay -1 until set.
     */
    private val _currentProjectId = MutableStateFlow<Long>(-1L)
    private val _currentStationId = MutableStateFlow<Long>(-1L)

    fun setCurrentProject(projectId: Long) {
        _currentProjectId.value = projectId
    }

    fun setCurrentStation(stationId: Long) {
        _currentStationId.value = stationId
    }

    private fun generateDefaultStationName(projectName: String): String {
        val sdf = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.getDefault())
        val timestamp = sdf.format(java.util.Date())
        // Four random digits, giving a name like "P1-yyyyMMdd-HHmmss-0372".
        val random = (1..4).map { ('0'..'9').random() }.joinToString("")
        return "$projectName-$timestamp-$random"
    }

}
