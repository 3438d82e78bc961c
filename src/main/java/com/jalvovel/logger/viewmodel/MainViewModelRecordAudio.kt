/*
 * Stores an AUDIO record for a station that points at the audio file's absolute path and is
 * stamped with the current time; errors are logged, not thrown.
 */
package com.jalvovel.logger.viewmodel

import java.io.File

/**
 * 记录音频：在数据库中创建 AUDIO 记录
 */
suspend fun MainViewModel.insertAudioRecord(stationId: Long, audioFile: File) {
    try {
        val record = com.jalvovel.logger.data.Record(
            0L,
            stationId,
            "AUDIO",
            System.currentTimeMillis(),
            audioFile.absolutePath,
            null,
            null,
            null
        )
        val recordId = recordRepository.insertRecord(record)
        android.util.Log.d("MainViewModel", "【录音】✅ AUDIO记录已创建: recordId=$recordId")
    } catch (e: Exception) {
        android.util.Log.e("MainViewModel", "【录音】❌ 处理异常: ${e.message}", e)
    }
}
