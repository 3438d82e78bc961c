/*
 * Draws a multi-series line chart on a Compose Canvas, with a time axis in UTC. TimeSeriesChart
 * computes one shared time range and one shared value range across every series. It then draws the
 * grid and labels first, then each series line, then the legend, so the lines sit on top of the
 * grid. The grid helper and the line helper must map values the same way, using minTime/timeSpan
 * for x and valMid/valRange for y, or the labels will not line up with the lines.
 */
package com.jalvovel.logger.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas

/**
 * 時系列チャート描画（UTC時刻軸 + Y軸グリッド + ラベル）
 */
@Composable
fun TimeSeriesChart(
    series: List<TimeSeries>,
    unit: String,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Series with a single point are not skipped here. Their values still widen the ranges
        // computed below, but they are never drawn as lines.
        if (series.isEmpty() || series.all { it.data.size < 2 }) return@Canvas

        val paddingL = 80f
        val paddingR = 50f
        val paddingT = 20f
        val paddingB = 60f
        val chartLeft = paddingL
        val chartRight = size.width - paddingR
        val chartTop = paddingT
        val chartBottom = size.height - paddingB
        val chartW = chartRight - chartLeft
        val chartH = chartBottom - chartTop

        // 全データのUTC時刻範囲を計算
        val allTimes = series.flatMap { it.data.map { d -> d.first } }
        val allValues = series.flatMap { it.data.map { d -> d.second } }

        val minTime = allTimes.minOrNull() ?: return@Canvas
        val maxTime = allTimes.maxOrNull() ?: return@Canvas
        // Clamping the span to at least 1 ms avoids dividing by zero when every timestamp is
        // equal.
        val timeSpan = (maxTime - minTime).coerceAtLeast(1L)

        val maxVal = allValues.maxOrNull()?.coerceAtLeast(1f) ?: 1f
        // The range always covers at least -1..1. For example, data from 0.2 to 0.5 gives maxVal 1
        // and minVal -1.
        val minVal = allValues.minOrNull()?.coerceAtMost(-1f) ?: -1f
        // The 1.2 factor adds a 10% margin above and below. In the example, valRange is 2.4, so
        // the axis runs from -1.2 to 1.2.
        val valRange = (maxVal - minVal).coerceAtLeast(0.01f) * 1.2f
        val valMid = (maxVal + minVal) / 2

        // グリッド + ラベル描画
        drawGridAndLabels(
            minTime, maxTime, timeSpan, minVal, maxVal, valMid, valRange,
            chartLeft, chartRight, chartTop, chartBottom, chartW, chartH, unit
        )

        // 各系列の折れ線を描画
        for (s in series) {
            if (s.data.size < 2) continue
            drawSeriesLine(s, minTime, maxTime, timeSpan, valMid, valRange,
                chartLeft, chartTop, chartW, chartH)
        }

        // 凡例
        drawLegend(series, chartRight, chartTop)
    }
}

private fun DrawScope.drawGridAndLabels(
    minTime: Long, maxTime: Long, timeSpan: Long,
    minVal: Float, maxVal: Float, valMid: Float, valRange: Float,
    left: Float, right: Float, top: Float, bottom: Float,
    w: Float, h: Float, unit: String,
) {
    val gridColor = Color.Gray.copy(alpha = 0.2f)
    val labelColor = Color.Gray.copy(alpha = 0.7f)
    val paint = android.graphics.Paint().apply {
        color = 0xFF888888.toInt()
        textSize = 22f
        isAntiAlias = true
    }

    // X軸グリッド: 時間幅に応じて2/5/10秒刻み
    val intervalMs = if (timeSpan > 60000) 10000L else if (timeSpan > 30000) 5000L else 2000L
    // The first gridline is the next multiple of the interval strictly after minTime. For example,
    // minTime 12345 with a 2000 ms interval gives 14000. If minTime is already a multiple, that
    // gridline is skipped.
    var t = (minTime / intervalMs + 1) * intervalMs
    while (t <= maxTime) {
        val x = left + ((t - minTime).toFloat() / timeSpan) * w
        drawLine(gridColor, Offset(x, top), Offset(x, bottom), strokeWidth = 1f)
        // 時刻ラベル (UTC)
        val timeLabel = formatUtcTime(t)
        drawContext.canvas.nativeCanvas.drawText(timeLabel, x - 30f, bottom + 20f, paint)
        t += intervalMs
    }

    // Y軸グリッド: 5段階
    val nTicks = 4
    // The loop runs for i from 0 to 4, giving five lines, with i = 0 at the bottom edge.
    for (i in 0..nTicks) {
        val y = bottom - (i.toFloat() / nTicks) * h
        drawLine(gridColor, Offset(left, y), Offset(right, y), strokeWidth = 1f)
        // 折れ線と同じ縦軸スケール（下端 = valMid - valRange / 2）
        val v = (valMid - valRange / 2) + (valRange * i / nTicks)
        val label = String.format("%.2f", v)
        drawContext.canvas.nativeCanvas.drawText(label, 2f, y + 6f, paint)
    }

    // 単位ラベル
    val unitPaint = android.graphics.Paint().apply {
        color = 0xFF888888.toInt()
        textSize = 20f
        isAntiAlias = true
    }
    // The baseline sits just above the top of the plot, near the right edge.
    drawContext.canvas.nativeCanvas.drawText("[$unit]", right - 40f, top - 2f, unitPaint)
}

private fun DrawScope.drawSeriesLine(
    s: TimeSeries,
    minTime: Long, maxTime: Long, timeSpan: Long,
    valMid: Float, valRange: Float,
    left: Float, top: Float, w: Float, h: Float,
) {
    val path = Path()
    var started = false
    for ((ts, v) in s.data) {
        val x = left + ((ts - minTime).toFloat() / timeSpan) * w
        val y = top + h - ((v - (valMid - valRange / 2)) / valRange) * h
        // Each point is clamped to the plot rectangle, so the stroke stays inside the axes.
        val cx = x.coerceIn(left, left + w)
        val cy = y.coerceIn(top, top + h)
        if (!started) {
            path.moveTo(cx, cy)
            started = true
        } else {
            path.lineTo(cx, cy)
        }
    }
    drawPath(
        path = path,
        color = s.color,
        style = Stroke(
            width = 2f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

private fun DrawScope.drawLegend(
    series: List<TimeSeries>,
    right: Float, top: Float,
) {
    val paint = android.graphics.Paint().apply {
        textSize = 22f
        isAntiAlias = true
        isFakeBoldText = true
    }
    var y = top + 20f
    for (s in series) {
        // Compose color channels run from 0 to 1 and are scaled to 0–255 here. Alpha is forced to
        // opaque, so legend text ignores the series transparency.
        paint.color = android.graphics.Color.argb(
            255,
            (s.color.red * 255).toInt(),
            (s.color.green * 255).toInt(),
            (s.color.blue * 255).toInt(),
        )
        // Labels go into the 50 px right padding, one row every 24 px.
        drawContext.canvas.nativeCanvas.drawText(s.label, right + 8f, y, paint)
        y += 24f
    }
}

/** UTCミリ秒を mm:ss.SSS 形式 (UTC) で表示 */
private fun formatUtcTime(utcMs: Long): String {
    // The format has no hour field, so labels repeat every hour. A new formatter is built for each
    // label.
    val df = java.text.SimpleDateFormat("mm:ss.SSS", java.util.Locale.US)
    df.timeZone = java.util.TimeZone.getTimeZone("UTC")
    return df.format(java.util.Date(utcMs))
}
