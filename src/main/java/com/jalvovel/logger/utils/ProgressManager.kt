/*
 * Holds the state of one long-running operation in a StateFlow that observers collect: start sets
 * the step count and shows it, update turns a step number into a fraction, complete hides it at
 * full progress, and cancel or reset replace it with a fresh default state.
 */
package com.jalvovel.logger.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProgressManager {
    private val _progressState = MutableStateFlow(ProgressState())
    val progressState: StateFlow<ProgressState> = _progressState.asStateFlow()

    fun start(totalSteps: Int, initialMessage: String = "正在处理...", operationType: String = "other") {
        android.util.Log.d("ProgressManager", "【进度】开始: $initialMessage, 总步骤=$totalSteps, 类型=$operationType")
        _progressState.value = ProgressState(
            isVisible = true,
            progress = 0f,
            message = initialMessage,
            maxSteps = totalSteps,
            currentStep = 0,
            operationType = operationType
        )
    }

    fun update(step: Int, message: String) {
        // Progress is the step divided by the count given to start, e.g. step 3 of 4 gives 0.75
        // and is logged as 75%; with zero steps it stays 0 instead of dividing by zero.
        val progress = if (_progressState.value.maxSteps > 0) {
            step.toFloat() / _progressState.value.maxSteps
        } else 0f
        android.util.Log.d("ProgressManager", "【进度】更新: [$step/${_progressState.value.maxSteps}] $message (${(progress * 100).toInt()}%)")
        _progressState.value = _progressState.value.copy(
            progress = progress,
            message = message,
            currentStep = step
        )
    }

    fun complete(finalMessage: String = "完成") {
        android.util.Log.d("ProgressManager", "【进度】✅ 完成: $finalMessage")
        // currentStep is set to the step count, so the final state reads as finished even if
        // update never reached the last step.
        _progressState.value = _progressState.value.copy(
            isVisible = false,
            progress = 1f,
            message = finalMessage,
            currentStep = _progressState.value.maxSteps
        )
    }

    fun cancel() {
        android.util.Log.w("ProgressManager", "【进度】❌ 已取消")
        _progressState.value = ProgressState()
    }

    fun reset() {
        android.util.Log.d("ProgressManager", "【进度】重置")
        _progressState.value = ProgressState()
    }
}
