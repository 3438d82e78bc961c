package com.jalvovel.logger.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 间距令牌。
 */
object Space {
    /** 极小间距 */
    val xs = 4.dp

    /** 小间距 */
    val s = 8.dp

    /** 中间距 */
    val m = 12.dp
}
