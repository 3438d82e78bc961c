package com.jalvovel.logger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用色板。
 */
object AppColor {
    // Light palette
    val primary = Color(0xFF1565C0)
    val primarySoft = Color(0xFFE3F2FD)
    val rtkTeal = Color(0xFF00695C)
    val rtkSoft = Color(0xFFB2DFDB)
    val rtkBg = Color(0xFFE0F2F1)
    /**
     * gpsBlue and gpsSoft repeat primary and primarySoft exactly; changing one pair leaves the
     * other unchanged.
     */
    val gpsBlue = Color(0xFF1565C0)
    val gpsSoft = Color(0xFFE3F2FD)
    val deviceBrown = Color(0xFF4E342E)
    val deviceSoft = Color(0xFFEFEBE9)
    val warning = Color(0xFFE65100)
    val error = Color(0xFFD32F2F)
    /**
     * danger is a slightly darker red than error.
     */
    val danger = Color(0xFFC62828)
    /**
     * Alpha 0x33 is 51 of 255, about 20% opacity, so the background shows through this tint.
     */
    val errorSoft = Color(0x33F44336)
    val noteBg = Color(0xFFFFFDF5)
    val errorLight = Color(0xFFE57373)
    val success = Color(0xFF2E7D32)
    val accentBlue = Color(0xFF2196F3)
    val accentGreen = Color(0xFF4CAF50)
    val accentCyan = Color(0xFF00BCD4)
    val accentAmber = Color(0xFFFF9800)
    val accentPurple = Color(0xFF9C27B0)

    val LightBg = Color(0xFFF5F5F5)
    val LightCard = Color(0xFFFFFFFF)
    val LightSub = Color(0xFFFAFAFA)
    val LightDivider = Color(0xFFE8E8E8)
    val LightTextPrimary = Color(0xFF1A1C1E)
    val LightTextSecondary = Color(0xFF44474E)
    val LightTextTertiary = Color(0xFF74777F)
    val LightTextDark = Color(0xFF3C3C3C)

    // Dark palette
    val DarkBg = Color(0xFF121212)              // 背景
    val DarkCard = Color(0xFF1E1E1E)            // 卡片
    val DarkSub = Color(0xFF2A2A2A)             // 嵌套卡片
    val DarkDivider = Color(0xFF3A3A3A)         // 分割线
    val DarkTextPrimary = Color(0xFFE6E6E6)     // 主字
    val DarkTextSecondary = Color(0xFFB8B8B8)   // 次字
    val DarkTextTertiary = Color(0xFF8A8A8A)    // 辅助字
    /**
     * Dark accents are lighter tones of their light counterparts, e.g. DarkPrimary for primary.
     */
    val DarkPrimary = Color(0xFF64B5F6)         // 主色
    val DarkRtkTeal = Color(0xFF4DB6AC)         // RTK 青
    val DarkGpsBlue = Color(0xFF90CAF9)         // GPS 蓝
    val DarkWarning = Color(0xFFFFB74D)         // 警告
    val DarkError = Color(0xFFEF9A9A)           // 错误红
    val DarkSuccess = Color(0xFF81C784)         // 成功绿
}
