/*
 * Transcribes an AUDIO record's file to text and stores the text as that record's note. It first
 * checks that the record exists, is AUDIO and has a file on disk. A three-step progress indicator
 * runs around the remote call and the database write. Failures report a message through onResult,
 * and success passes the transcribed text.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log

import java.io.File

/** Converts an audio recording to text via Aliyun ASR, updating the record's textNote */
suspend fun MainViewModel.transcribeAudioRecord(
    recordId: Long,
    onResult: (success: Boolean, message: String) -> Unit
) {
    try {
        Log.d("MainViewModel", "开始语音转文字: recordId=$recordId")
        
        val record = recordRepository.getRecordById(recordId)
        if (record == null) {
            Log.e("MainViewModel", "记录不存在: recordId=$recordId")
            onResult(false, "记录不存在")
            return
        }
        
        if (record.type != "AUDIO") {
            Log.w("MainViewModel", "记录不是音频类型: ${record.type}")
            onResult(false, "该记录不是音频")
            return
        }
        
        val audioFile = record.filePath?.let { File(it) }
        // A null filePath and a missing file fail the same way, before any progress is started.
        if (audioFile == null || !audioFile.exists()) {
            Log.e("MainViewModel", "音频文件不存在")
            onResult(false, "音频文件不存在")
            return
        }
        
        Log.d("MainViewModel", "音频文件大小: ${audioFile.length() / 1024} KB")
        
        // 开始进度条 - 3个步骤
        progressManager.start(3, "正在准备语音识别...")
        
        // 步骤1：调用阿里云API
        progressManager.update(1, "正在上传音频文件...")
        
        Log.d("MainViewModel", "调用阿里云ASR API...")
        val text = aliyunASRService.transcribeFile(audioFile)
        
        // A null result counts as failure, so the progress started above is cancelled rather than
        // left open.
        if (text == null) {
            Log.e("MainViewModel", "ASR返回null")
            progressManager.cancel()
            onResult(false, "识别失败，请重试")
            return
        }
        
        Log.d("MainViewModel", "识别成功: ${text.length} 字符")
        
        // 步骤2：保存结果
        progressManager.update(2, "识别成功，正在保存...")
        
        // 更新数据库
        Log.d("MainViewModel", "【语音转文字】正在更新数据库...")
        recordRepository.updateRecordTextNote(recordId, text)
        Log.d("MainViewModel", "【语音转文字】✅ 数据库更新完成")
        
        // 完成
        progressManager.complete("语音转文字完成")
        
        Log.d("MainViewModel", "========== 【语音转文字】完成 ==========")
        onResult(true, text)
        
    } catch (e: Exception) {
        Log.e("MainViewModel", "语音转文字异常: ${e.message}", e)
        // Any exception from the ASR call or the database update ends here, and cancel runs even
        // when the failure came before progress started.
        progressManager.cancel()
        onResult(false, "处理异常: ${e.message}")
    }
}
