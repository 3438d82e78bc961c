/*
 * Creates a NOTE record holding free text for a station and passes it to addRecord.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log

import com.jalvovel.logger.data.Record

internal suspend fun MainViewModel.createTextNoteRecord(stationId: Long, note: String) {
    try {
        Log.d("MainViewModel", "添加文字备注")
        // timestamp is omitted, so Record's default value applies.
        val record = Record(
            stationId = stationId,
            textNote = note,
            type = "NOTE",
            filePath = null,
            latitude = null,
            longitude = null
        )
        addRecord(record)
        Log.d("MainViewModel", "文字备注已创建")
    } catch (e: Exception) {
        // Failures are logged and swallowed.
        Log.e("MainViewModel", "添加文字备注失败: ${e.message}", e)
    }
}
