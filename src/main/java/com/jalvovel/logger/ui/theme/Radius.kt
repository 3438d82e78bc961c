package com.jalvovel.logger.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * 圆角令牌 + 对应的圆角 shape。
 */
object Radius {
    /** 卡片圆角 */
    val Card = 16.dp

    /** 图区圆角 */
    val Image = 12.dp

    /** 小圆角 */
    val Small = 8.dp

    /**
     * Keep below the radius values: object fields initialize in order, so placing these earlier
     * would read 0.dp.
     */
    val CardShape: RoundedCornerShape = RoundedCornerShape(Card)
    val ImageShape: RoundedCornerShape = RoundedCornerShape(Image)
    val SmallShape: RoundedCornerShape = RoundedCornerShape(Small)
}
