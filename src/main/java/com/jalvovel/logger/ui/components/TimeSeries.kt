/*
 * Holds a label, a colour and a list of Long–Float pairs.
 */
package com.jalvovel.logger.ui.components

import androidx.compose.ui.graphics.Color

data class TimeSeries(
    val label: String,
    val color: Color,
    val data:  List<Pair<Long, Float>>
)
