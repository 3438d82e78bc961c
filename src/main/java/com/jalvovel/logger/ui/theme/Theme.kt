/*
 * Picks a light or dark palette from a theme-mode string. It supplies both the Material colour
 * scheme and the app's semantic colours to the content beneath it. The two schemes fill the same
 * roles from AppColor, so a role added to one needs a match in the other. SeismicLoggerTheme works
 * out one dark flag and uses it for both providers, so the two always agree on the mode.
 */
package com.jalvovel.logger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** 当前主题的语义色（LightSemantics / DarkSemantics），由 [SeismicLoggerTheme] 提供 */
val LocalAppSemantics = staticCompositionLocalOf { LightSemantics }

private val LightColors = lightColorScheme(
    primary = AppColor.primary,
    background = AppColor.LightBg,
    surface = AppColor.LightCard,
    surfaceVariant = AppColor.LightSub,
    onBackground = AppColor.LightTextPrimary,
    onSurface = AppColor.LightTextPrimary,
    onSurfaceVariant = AppColor.LightTextSecondary,
    outlineVariant = AppColor.LightDivider,
    error = AppColor.error
)

private val DarkColors = darkColorScheme(
    primary = AppColor.DarkPrimary,
    background = AppColor.DarkBg,
    surface = AppColor.DarkCard,
    surfaceVariant = AppColor.DarkSub,
    onBackground = AppColor.DarkTextPrimary,
    onSurface = AppColor.DarkTextPrimary,
    onSurfaceVariant = AppColor.DarkTextSecondary,
    outlineVariant = AppColor.DarkDivider,
    error = AppColor.DarkError
)

/**
 * 应用主题。themeMode 取设置里的主题模式（UserPreferences.getThemeMode()）：
 * "light" / "dark"，其余（"system"）跟随系统。
 */
@Composable
fun SeismicLoggerTheme(themeMode: String = "system", content: @Composable () -> Unit) {
    // Only the exact lowercase strings "dark" and "light" force a mode. Any other value, such as
    // "system" or "Dark", follows the system setting.
    val dark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // The semantics wrap MaterialTheme, so content reading LocalAppSemantics and content reading
    // MaterialTheme.colorScheme see the same mode. Because the local is static, a change of mode
    // recomposes the whole content.
    CompositionLocalProvider(LocalAppSemantics provides if (dark) DarkSemantics else LightSemantics) {
        MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
    }
}
