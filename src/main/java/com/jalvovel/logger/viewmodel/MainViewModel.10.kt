package com.jalvovel.logger.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.data.AppDatabase
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.repository.RecordRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows one part of the MainViewModel class: record deletion and conversion,
// RTK location saving, project deletion and export, and the deleted-projects flow.
// Members used here but declared in other parts of the class:
//   private suspend fun deleteRecordFileIfOwned(record: Record)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    // 仓库
    internal val projectRepository = ProjectRepository(AppDatabase.getDatabase(application).projectDao())
    internal val recordRepository = RecordRepository(
        AppDatabase.getDatabase(application).recordDao(),
        AppDatabase.getDatabase(application).stationDao()
    )

    // 消息提示
    private val _message = MutableStateFlow<String?>(null)
    /**
     * As a StateFlow this holds only the latest value, and setting the same text twice in a row
     * does not notify collectors again.
     */
    val message: StateFlow<String?> = _message

    // 已删除项目的Flow（回收站功能）
    private val _deletedProjects = MutableStateFlow<List<Project>>(emptyList())
    val deletedProjects: StateFlow<List<Project>> = _deletedProjects

    /**
     * 删除记录
     * 1. 删除数据库记录
     * 2. 删除关联的文件（如果不被其他记录引用）
     */
    fun deleteRecord(recordId: Long) {
        viewModelScope.launch {
            // The row is deleted before the file, so if the database delete throws, the file is
            // left untouched and no row points at a missing file.
            try {
                // 1. 从数据库获取记录详情
                val record = recordRepository.getRecordById(recordId) ?: return@launch

                // 2. 从数据库删除记录
                recordRepository.deleteRecord(record)

                // 3. 删除关联的文件（先检查是否被其他记录使用）- 防删逻辑
                deleteRecordFileIfOwned(record)

                // 4. 日志
                android.util.Log.d("MainViewModel", "记录已删除: recordId=$recordId")
            } catch (e: Exception) {
                // Failures are only logged; the message flow is not updated, so the UI gets no
                // feedback here, unlike permanentlyDeleteProject.
                android.util.Log.e("MainViewModel", "记录删除失败: ${e.message}", e)
            }
        }
    }

    /**
     * 保存RTK定位记录到数据库
     * 
     * @param stationId 台站ID
     * @param latitude 纬度
     * @param longitude 经度
     * @param altitude 海拔高度
     * @param stdH 水平标准差
     * @param stdV 垂直标准差
     * @param fixType 固定类型
     * @param hAccuracy 水平精度
     * @param vAccuracy 垂直精度
     * @param satellites 卫星数量
     * @param diffAge 差分龄期
     * @param deviceName 设备名称
     * @param sampleCount 采样点数
     * @param utcPoint UTC整点时间
     * @param utcTime 具体观测时间
     * @param onComplete 完成回调
     */
    fun saveRtkLocation(
        stationId: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        stdH: Double,
        stdV: Double,
        fixType: String,
        hAccuracy: Double,
        vAccuracy: Double,
        satellites: Int,
        diffAge: Double,
        deviceName: String,
        sampleCount: Int,
        utcPoint: String,
        utcTime: String,
        onComplete: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            saveRtkLocationRoutine(
                stationId, latitude, longitude, altitude, stdH, stdV, fixType, hAccuracy, vAccuracy,
                satellites, diffAge, deviceName, sampleCount, utcPoint, utcTime, onComplete
            )
        }
    }

    /**
     * 加载已删除的项目列表（回收站）
     * 直接从Repository获取Flow并收集
     */
    fun loadDeletedProjects() {
        // The collection does not end by itself; this coroutine stays active until viewModelScope
        // is cancelled, and each call starts another collector.
        viewModelScope.launch {
            // Get the Flow from repository and collect it
            projectRepository.getDeletedProjects().collect { projects ->
                _deletedProjects.value = projects
            }
        }
    }

    /**
     * 彻底删除项目（从回收站永久删除）
     * 
     * ⚠️ 警告：此操作不可恢复！
     * 
     * @param projectId 项目ID
     */
    fun permanentlyDeleteProject(projectId: Long) {
        viewModelScope.launch {
            try {
                // This progress text is replaced by the success or failure message, so a collector
                // may never see it.
                _message.value = "正在永久删除项目..."
                
                // 彻底删除项目
                projectRepository.permanentlyDeleteProject(projectId)
                
                // 重新加载回收站列表
                loadDeletedProjects()
                
                _message.value = "✅ 项目已永久删除"
            } catch (e: Exception) {
                // e.message can be null, in which case the text shows "null".
                _message.value = "❌ 删除失败: ${e.message}"
            }
        }
    }
    
    /**
     * This does not move the project to a recycle bin; it deletes it permanently and cannot be
     * undone.
     */
    @Deprecated("使用 permanentlyDeleteProject 代替", ReplaceWith("permanentlyDeleteProject(projectId)"))
    fun deleteProjectToRecycleBin(projectId: Long) {
        // 直接永久删除，不移动到回收站
        permanentlyDeleteProject(projectId)
    }
    
    /**
     * 恢复已删除的项目
     */
    @Deprecated("回收站功能已移除")
    fun restoreProject(projectId: Long) {
        // This does nothing besides logging a warning; the project is not restored.
        android.util.Log.w("MainViewModel", "restoreProject已废弃，回收站功能已移除")
    }

    /**
     * 彻底删除所有已删除的项目（清空回收站）
     */
    @Deprecated("回收站功能已移除")
    fun clearProjectRecycleBin() {
        // Only logs a warning; no projects are deleted.
        android.util.Log.w("MainViewModel", "clearProjectRecycleBin已废弃，回收站功能已移除")
    }

    /**
     * 彻底删除已删除的台站（旧版本）
     */
    @Deprecated("回收站功能已移除")
    fun clearStationRecycleBin() {
        // Only logs a warning; no stations are deleted.
        android.util.Log.w("MainViewModel", "clearStationRecycleBin已废弃，回收站功能已移除")
    }

    /**
     * 添加扫描记录
     * 
     * @param stationId 台站ID
     * @param scannedText 扫描结果文本
     */
    fun addScanNote(
        stationId: Long,
        scannedText: String
    ) {
        viewModelScope.launch {
            addScanNoteRoutine(stationId, scannedText)
        }
    }
    /**
     * 【图片转QR】将图片记录直接转换为扫描记录（原地升级）
     * 
     * 转换逻辑：
     * 1. 找到原图片记录
     * 2. 创建新的SCAN类型记录，复用原filePath（供预览使用），QR码内容作为optionalPayload
     * 3. 删除原图片记录
     * 
     * @param recordId 图片记录ID
     * @param qrText 扫描到的QR码内容
     */
    fun convertRecordToQR(recordId: Long, qrText: String) {
        android.util.Log.d("MainViewModel", "【图片转QR】开始转换, recordId=$recordId, qrText=$qrText")
        
        viewModelScope.launch {
            try {
                // 1. 获取原记录
                val record = recordRepository.getRecordById(recordId)
                // Only PHOTO records are converted; a missing record or any other type returns
                // without changing anything.
                if (record == null || record.type != "PHOTO") {
                    android.util.Log.w("MainViewModel", "【图片转QR】❌ 记录不存在或不是PHOTO类型, recordId=$recordId, type=${record?.type}")
                    return@launch
                }
                
                android.util.Log.d("MainViewModel", "【图片转QR】✅ 找到原图片记录, filePath=${record.filePath}")
                
                // 2. 创建新的SCAN记录
                val newScanRecord = Record(
                    stationId = record.stationId,
                    type = "SCAN",
                    timestamp = System.currentTimeMillis(),
                    filePath = record.filePath,  // 复用原图片路径（供预览使用）
                    optionalPayload = qrText,     // QR码内容
                    latitude = record.latitude,
                    longitude = record.longitude
                    // 其他字段使用默认值 null
                )
                
                // The SCAN record is inserted before the photo record is deleted, so the shared
                // filePath is still referenced by another record when deleteRecordFileIfOwned runs
                // and the image file stays for preview.
                recordRepository.insertRecord(newScanRecord)
                android.util.Log.d("MainViewModel", "【图片转QR】✅ QR记录已创建, newRecordId=${newScanRecord.id}")
                
                // 3. 删除原图片记录，文件仅在不被其他记录引用时删除
                recordRepository.deleteRecord(record)
                deleteRecordFileIfOwned(record)
                android.util.Log.d("MainViewModel", "【图片转QR】✅ 原图片记录已删除, recordId=$recordId")
                
                android.util.Log.d("MainViewModel", "【图片转QR】✅✅✅ 转换完成！")
                
            } catch (e: Exception) {
                // A failure after the insert but before the delete leaves both the new SCAN record
                // and the original PHOTO record in place; nothing is rolled back.
                android.util.Log.e("MainViewModel", "【图片转QR】❌ 转换失败: ${e.message}", e)
            }
        }
    }

    /**
     * 导出项目数据
     * 
     * @param projectId 项目ID
     * @param projectName 项目名称
     * @param projectDescription 项目描述
     * @param creator 创建人
     * @param onExportComplete 导出完成回调，返回导出的文件
     * @param stationIds 可选，用于只导出特定台站
     */
    fun exportProject(
        projectId: Long,
        projectName: String,
        projectDescription: String?,
        creator: String?,
        onExportComplete: (java.io.File?) -> Unit,
        stationIds: List<Long>? = null  // 可选的台站ID列表
    ) {
        viewModelScope.launch {
            // exportProjectRoutine takes projectName before projectId, which is the reverse of
            // this method's parameter order.
            exportProjectRoutine(projectName, projectId, onExportComplete, projectDescription, creator, stationIds)
        }
    }
}
