package com.jalvovel.logger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用色板。
 */
object AppColor {
    // Light palette
    val Primary = Color(0xFF1565C0)
    val PrimarySoft = Color(0xFFE3F2FD)
    val RtkTeal = Color(0xFF00695C)
    val RtkSoft = Color(0xFFB2DFDB)
    val RtkBg = Color(0xFFE0F2F1)
    /**
     * GpsBlue and GpsSoft repeat Primary and PrimarySoft exactly; changing one pair leaves the
     * other unchanged.
     */
    val GpsBlue = Color(0xFF1565C0)
    val GpsSoft = Color(0xFFE3F2FD)
    val DeviceBrown = Color(0xFF4E342E)
    val DeviceSoft = Color(0xFFEFEBE9)
    val Warning = Color(0xFFE65100)
    val Error = Color(0xFFD32F2F)
    /**
     * Danger is a slightly darker red than Error.
     */
    val Danger = Color(0xFFC62828)
    /**
     * Alpha 0x33 is 51 of 255, about 20% opacity, so the background shows through this tint.
     */
    val ErrorSoft = Color(0x33F44336)
    val NoteBg = Color(0xFFFFFDF5)
    val ErrorLight = Color(0xFFE57373)
    val Success = Color(0xFF2E7D32)
    val AccentBlue = Color(0xFF2196F3)
    val AccentGreen = Color(0xFF4CAF50)
    val AccentCyan = Color(0xFF00BCD4)
    val AccentAmber = Color(0xFFFF9800)
    val AccentPurple = Color(0xFF9C27B0)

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
     * Dark accents are lighter tones of their light counterparts, e.g. DarkPrimary for Primary.
     */
    val DarkPrimary = Color(0xFF64B5F6)         // 主色
    val DarkRtkTeal = Color(0xFF4DB6AC)         // RTK 青
    val DarkGpsBlue = Color(0xFF90CAF9)         // GPS 蓝
    val DarkWarning = Color(0xFFFFB74D)         // 警告
    val DarkError = Color(0xFFEF9A9A)           // 错误红
    val DarkSuccess = Color(0xFF81C784)         // 成功绿
}
