package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.repository.StationRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val stationRepository: StationRepository

    /**
     * 更新台站名称（同一项目内自动生成不重复的名称）
     */
    fun updateStationName(stationId: Long, newName: String) {
        viewModelScope.launch {
            // If the station no longer exists, nothing is renamed and nothing is logged.
            val station = stationRepository.getStationById(stationId) ?: return@launch
            // The name that is saved can differ from newName. Only uniqueName is written.
            val uniqueName = stationRepository.generateUniqueStationName(station.projectId, newName, stationId)
            stationRepository.updateStationName(stationId, uniqueName)
            Log.d("MainViewModel", "台站名称已更新: $uniqueName")
        }
    }

    fun permanentlyDeleteStation(stationId: Long) {
        viewModelScope.launch {
            try {
                // Failures are only logged, so the caller gets no signal either way.
                stationRepository.permanentlyDeleteStation(stationId)
                Log.d("MainViewModel", "台站已永久删除: ID=$stationId")
            } catch (e: Exception) {
                Log.e("MainViewModel", "台站删除失败", e)
            }
        }
    }

    @Deprecated(
        message = "使用 permanentlyDeleteStation 代替",
        replaceWith = ReplaceWith("permanentlyDeleteStation(stationId)")
    )
    /**
     * This is no longer a soft delete. The station is removed permanently and cannot be restored.
     */
    fun deleteStationToRecycleBin(stationId: Long) {
        permanentlyDeleteStation(stationId)
    }

    @Deprecated(message = "回收站功能已移除")
    fun restoreStation(stationId: Long) {
        Log.w("MainViewModel", "restoreStation已废弃，回收站功能已移除")
    }

    @Deprecated(message = "回收站功能已移除")
    fun getDeletedStations(projectId: Long): StateFlow<List<Station>> {
        // A new empty flow is returned on every call, and it never emits anything else.
        return MutableStateFlow<List<Station>>(emptyList())
    }

    @Deprecated(
        message = "使用 batchPermanentlyDeleteStations 代替",
        replaceWith = ReplaceWith("batchPermanentlyDeleteStations(stationIds)")
    )
    fun batchDeleteStations(stationIds: List<Long>) {
        batchPermanentlyDeleteStations(stationIds)
    }

    fun renameStation(stationId: Long, newName: String) {
        viewModelScope.launch {
            // Unlike updateStationName, newName is written as given, with no uniqueness step.
            stationRepository.updateStationName(stationId, newName)
        }
    }

    fun batchPermanentlyDeleteStations(stationIds: List<Long>) {
        viewModelScope.launch {
            stationRepository.batchPermanentlyDeleteStations(stationIds)
            // This counts the ids that were passed in, not the rows that were confirmed deleted.
            Log.d("MainViewModel", "批量删除台站完成: ${stationIds.size}个")
        }
    }

    fun batchCreateStations(
        projectId: Long,
        prefix: String,
        startNum: Int,
        endNum: Int,
        step: Int,
        instrumentType: String? = null
    ) {
        viewModelScope.launch {
            stationRepository.batchCreateStations(projectId, prefix, startNum, endNum, step, instrumentType)
        }
    }

    /**
     * 录制视频
     * @param stationId 测点ID
     * @param projectId 项目ID
     * @param videoFile 视频文件
     */
    fun recordVideo(stationId: Long, projectId: Long, videoFile: File) {
        viewModelScope.launch {
            try {
                // 验证文件存在性和大小
                if (!videoFile.exists() || videoFile.length() == 0L) {
                    Log.e("MainViewModel", "Video file not found or empty: ${videoFile.absolutePath}")
                    return@launch
                }

                val record = Record(
                    stationId = stationId,
                    type = "VIDEO",
                    filePath = videoFile.absolutePath,
                    note = null,
                    latitude = null,
                    longitude = null
                )

                // The record keeps the absolute path, so moving the file breaks the link.
                addRecord(record)

                Log.d("MainViewModel", "Video record added: ${videoFile.name}, size: ${videoFile.length()} bytes")
            } catch (e: Exception) {
                Log.e("MainViewModel", "Failed to save video record", e)
            }
        }
    }

    /**
     * 录制音频
     * @param stationId 测点ID
     * @param projectId 项目ID
     * @param audioFile 音频文件
     */
    fun recordAudio(stationId: Long, projectId: Long, audioFile: java.io.File) {
        viewModelScope.launch {
            try {
                // 验证文件存在性和大小
                if (!audioFile.exists() || audioFile.length() == 0L) {
                    android.util.Log.e("MainViewModel", "Audio file not found or empty: ${audioFile.absolutePath}")
                    return@launch
                }

                val record = Record(
                    stationId = stationId,
                    type = "AUDIO",
                    filePath = audioFile.absolutePath,
                    note = null,
                    latitude = null,
                    longitude = null
                )

                addRecord(record)

                android.util.Log.d("MainViewModel", "Audio record added: ${audioFile.name}, size: ${audioFile.length()} bytes")
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Failed to save audio record", e)
            }
        }
    }

    /**
     * 添加文本备注
     * @param stationId 测点ID
     * @param note 备注内容
     */
    fun addTextNote(stationId: Long, note: String) {
        viewModelScope.launch {
            try {
                val record = Record(
                    stationId = stationId,
                    type = "NOTE",
                    filePath = null,
                    note = note,
                    latitude = null,
                    longitude = null
                )

                addRecord(record)
                android.util.Log.d("MainViewModel", "Text note added: $note")
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Failed to add text note", e)
            }
        }
    }

    /**
     * 创建 GPS Note（自动记录当前位置）
     */
    private suspend fun createGpsNote(stationId: Long, location: android.location.Location) {
        val latitude = location.latitude
        val longitude = location.longitude
        val altitude = location.altitude  // GPS椭球高（WGS84）- 原始数据

        // 格式化 GPS 信息: "N39.9042, E116.4074, H45m"
        // 使用椭球高
        val latStr = if (latitude >= 0) "N${String.format("%.4f", latitude)}" else "S${String.format("%.4f", -latitude)}"
        val lonStr = if (longitude >= 0) "E${String.format("%.4f", longitude)}" else "W${String.format("%.4f", -longitude)}"
        // toInt() cuts toward zero, so 58.7 becomes 58 and -3.7 becomes -3, which is written
        // "H-3m".
        val heightStr = "H${altitude.toInt()}m"  // 椭球高
        // Worked example: latitude -33.86882, longitude 151.20929 and altitude 58.7 give
        // "S33.8688, E151.2093, H58m". Zero counts as N or E, so the sign becomes a letter and is
        // dropped from the number.
        val gpsNote = "$latStr, $lonStr, $heightStr"

        // Latitude and longitude are stored unrounded. Altitude exists only in the note text.
        val gpsRecord = Record(
            stationId = stationId,
            type = "NOTE",
            filePath = null,
            note = gpsNote,
            latitude = latitude,
            longitude = longitude
        )
        addRecord(gpsRecord)
        android.util.Log.d("MainViewModel", "GPS Note已创建: $gpsNote")
    }

}
