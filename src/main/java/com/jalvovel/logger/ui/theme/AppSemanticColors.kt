package com.jalvovel.logger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 语义色令牌：承载"控件类别 / 状态"语义（RTK/手机/设备位姿/告警等），以及表面色与文字分级。
 * 明暗版本由 LightSemantics / DarkSemantics 各持一份。
 */
data class AppSemanticColors(
    // 功能色 / 状态色
    val rtk: Color,
    val gps: Color,
    val device: Color,
    val warning: Color,
    val error: Color,
    val success: Color,
    // 表面色
    val bg: Color,
    val card: Color,
    /** 次级表面色 */
    val sub: Color,
    val divider: Color,
    // 文字分级
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color
)
