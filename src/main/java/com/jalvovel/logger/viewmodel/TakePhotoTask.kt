/*
 * Records a captured photo for a station as a PHOTO record that holds the file's absolute path,
 * with no note or coordinates. The record is inserted through the view model's record repository.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log
import com.jalvovel.logger.data.Record
import java.io.File

/**
 * 拍照任务：创建PHOTO记录
 */
class TakePhotoTask(
    private val stationId: Long,
    private val photoFile: File,
    private val model: MainViewModel
) {
    suspend fun run() {
        try {
            Log.d("MainViewModel", "开始处理照片: stationId=$stationId")
            
            val record = Record(
                stationId = stationId, 
                type = "PHOTO", 
                timestamp = System.currentTimeMillis(), 
                filePath = photoFile.absolutePath,
                textNote = null,
                latitude = null,
                longitude = null
            )
            val recordId = model.recordRepository.insertRecord(record)
            
            Log.d("MainViewModel", "PHOTO记录已创建: recordId=$recordId")
        } catch (e: Exception) {
            // Errors are only logged, so the caller is never told that the photo record failed.
            Log.e("MainViewModel", "处理照片异常: ${e.message}", e)
        }
    }
}
