/*
 * Holds corner radius tokens in dp and builds a RoundedCornerShape from each, so editing a radius
 * also changes its shape.
 */
package com.jalvovel.logger.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * 圆角令牌 + 对应的圆角 shape。
 */
object Radius {
    /** 卡片圆角 */
    val card = 16.dp

    /** 图区圆角 */
    val image = 12.dp

    /** 小圆角 */
    val small = 8.dp

    /**
     * Each shape is created once when the object initializes and then shared by every caller.
     */
    val cardShape: RoundedCornerShape = RoundedCornerShape(card)
    val imageShape: RoundedCornerShape = RoundedCornerShape(image)
    val smallShape: RoundedCornerShape = RoundedCornerShape(small)
}
