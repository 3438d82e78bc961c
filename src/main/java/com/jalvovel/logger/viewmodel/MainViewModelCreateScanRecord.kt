/*
 * Saves a scanned text as a SCAN record for a station, timestamped now and with no file or
 * coordinates.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log

import com.jalvovel.logger.data.Record

internal suspend fun MainViewModel.createScanRecord(stationId: Long, scannedText: String) {
    // Any failure, including from the insert, is only logged, and the caller gets no signal.
    try {
        Log.d("MainViewModel", "添加扫码记录: stationId=$stationId")
        val record = Record(
            stationId = stationId,
            type = "SCAN",
            timestamp = System.currentTimeMillis(),
            filePath = null,
            textNote = scannedText,
            latitude = null,
            longitude = null
        )
        // This writes through recordRepository, not addRecord as the note path does.
        recordRepository.insertRecord(record)
        Log.d("MainViewModel", "扫码记录已保存")
    } catch (e: Exception) {
        Log.e("MainViewModel", "保存扫码记录失败: ${e.message}", e)
    }
}
