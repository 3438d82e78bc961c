package com.jalvovel.logger.utils

/**
 * 进度状态数据类
 * 包含进度百分比、消息等信息
 */
data class ProgressState(
    val isVisible: Boolean = false,
    val progress: Float = 0f,
    val message: String = "",
    val maxSteps: Int = 0,
    val currentStep: Int = 0,
    val operationType: String = "other"
)
