/*
 * Counts whole seconds while isRecording stays true, resets the count to 0 when called with
 * recording off, and stops once the flag turns false.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runRecordTimer(
    isRecording: MutableState<Boolean>,
    recordSeconds: MutableIntState,
) {
    if (!isRecording.value) {
        recordSeconds.intValue = 0
        return
    }
    while (isRecording.value) {
        delay(1000)
        recordSeconds.intValue++
    }
}
