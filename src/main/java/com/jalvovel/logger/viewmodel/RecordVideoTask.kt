/*
 * Saves a recorded video for a station as a VIDEO record: run stores the file's absolute path with
 * no note or coordinates, inserts it through the view model's record repository, and logs the new
 * id.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log
import com.jalvovel.logger.data.Record
import java.io.File

/**
 * 录像任务：保存VIDEO记录到数据库
 */
class RecordVideoTask(
    private val stationId: Long,
    private val videoFile: File,
    private val model: MainViewModel
) {
    suspend fun run() {
        try {
            // The video path goes in filePath.
            val record = Record(
                stationId = stationId,
                type = "VIDEO",
                timestamp = System.currentTimeMillis(),
                filePath = videoFile.absolutePath,
                textNote = null,
                latitude = null,
                longitude = null
            )
            val recordId = model.recordRepository.insertRecord(record)
            Log.d("MainViewModel", "【录像】✅ VIDEO记录已创建: recordId=$recordId")
        } catch (e: Exception) {
            // Any exception from the insert is logged and swallowed, so the caller gets no failure
            // signal.
            Log.e("MainViewModel", "【录像】❌ 处理异常: ${e.message}", e)
        }
    }
}
