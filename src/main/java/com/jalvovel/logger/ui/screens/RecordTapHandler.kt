package com.jalvovel.logger.ui.screens

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File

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
    // Suspends while the pointer input is active. Every press goes to recordTapPress, which gets
    // these same state holders, so the recording state carries across presses.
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
