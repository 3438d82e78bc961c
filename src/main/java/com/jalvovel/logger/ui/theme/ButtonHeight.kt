package com.jalvovel.logger.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 按钮高度令牌。
 */
object ButtonHeight {
    /** 主按钮 */
    val Primary = 40.dp

    /** 次按钮 */
    val Secondary = 36.dp
}
