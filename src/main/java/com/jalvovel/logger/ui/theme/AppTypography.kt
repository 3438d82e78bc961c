package com.jalvovel.logger.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 字号阶梯令牌：各档字号/字重/行高。
 */
object AppTypography {

    /** 标题 */
    val title: TextStyle = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
        lineHeight = 24.sp
    )

    /** 正文 */
    val body: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 22.sp
    )

    /** 次级文字 */
    val secondary: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 18.sp
    )

    /** 辅助文字 */
    val auxiliary: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 16.sp
    )

    /** 最小字号 */
    val micro: TextStyle = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
        lineHeight = 14.sp
    )

    /** 数字读数（tnum 等宽数字） */
    val tabular: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        fontFeatureSettings = "tnum",
        lineHeight = 18.sp
    )

    /** 数字读数（tnum 等宽数字，较大档） */
    val tabularLarge: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
        lineHeight = 22.sp
    )
}
