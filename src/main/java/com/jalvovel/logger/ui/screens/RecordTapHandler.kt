/*
 * Turns taps into a start/stop toggle for microphone recording. isRecording decides which branch
 * each press takes. Starting creates an audio file and configures a recorder, and it publishes the
 * recorder, file, start time and flag only after start succeeds. Stopping tears the recorder down,
 * clears the shared state and passes the file to the view model to be saved as a recording.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.jalvovel.logger.utils.FileManager
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File

/**
 * This suspends inside detectTapGestures for as long as the pointer scope lives, and every press
 * goes to the toggle built by recordTapPress.
 */
internal suspend fun PointerInputScope.recordOnTap(
    isRecording: MutableState<Boolean>,
    context: Context,
    projectId: Long,
    stationId: Long,
    audioRecorder: MutableState<MediaRecorder?>,
    audioFile: MutableState<File?>,
    recordStartedAt: MutableState<Long?>,
    viewModel: MainViewModel,
) {
    detectTapGestures(
        onPress = recordTapPress(
            isRecording,
            context,
            projectId,
            stationId,
            audioRecorder,
            audioFile,
            recordStartedAt,
            viewModel,
        )
    )
}

/**
 * 按一下开始录音（写入本站媒体目录的 m4a），再按一下停止并存为 AUDIO 记录。
 */
internal fun recordTapPress(
    isRecording: MutableState<Boolean>,
    context: Context,
    projectId: Long,
    stationId: Long,
    audioRecorder: MutableState<MediaRecorder?>,
    audioFile: MutableState<File?>,
    recordStartedAt: MutableState<Long?>,
    viewModel: MainViewModel,
): suspend PressGestureScope.(Offset) -> Unit = {
    if (!isRecording.value) {
        val file = FileManager.createAudioFile(context, projectId, stationId)
        // Android S and newer use the constructor that takes a context, and older releases use the
        // deprecated no-argument one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // The calls follow the order MediaRecorder requires: source, output format, encoder
            // and output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            // Shared state is written only after start() returns. A failure leaves isRecording
            // false, so the next tap tries to start again.
            audioRecorder.value = recorder
            audioFile.value = file
            recordStartedAt.value = System.currentTimeMillis()
            isRecording.value = true
        } catch (e: Exception) {
            Log.e("CaptureScreen", "录音启动失败: ${e.message}", e)
            // Only the recorder is released, because none of the shared state has been set yet.
            recorder.release()
        }
    } else {
        // stop() throws when nothing was recorded yet; the recorder is released either way.
        audioRecorder.value?.let { runCatching { it.stop() }; it.release() }
        audioRecorder.value = null
        isRecording.value = false
        recordStartedAt.value = null
        // The file is passed on even if stop() threw, after the recorder fields have been cleared.
        audioFile.value?.let { viewModel.recordAudio(stationId, projectId, it) }
        audioFile.value = null
    }
}
