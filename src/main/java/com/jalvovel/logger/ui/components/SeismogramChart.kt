/*
 * Draws a seismogram on a Compose Canvas with time running down and amplitude across: the
 * composable picks a time window and an amplitude window, then draws the grid and labels, then the
 * trace over them. Both helpers map time linearly from tStart..tEnd onto top..bottom and amplitude
 * from aMin..aMax onto left..right, so they must get the same ranges and plot box. Nothing is kept
 * between frames, and in streaming mode the window follows the current clock.
 */
package com.jalvovel.logger.ui.components

import android.graphics.Paint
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
import com.jalvovel.logger.ui.theme.AppColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Seismogram chart running on native Android Canvas.
 * Time runs down the vertical axis, amplitude along the horizontal axis.
 *
 * Two modes:
 *  - streaming: rolling 60-second window ending at the current time
 *  - frozen: fixed window given by frozenTimeRange + frozenAmpRange (or the data's own extent)
 */
@Composable
fun SeismogramChart(
    data: List<Pair<Long, Float>>,       // (UTC timestamp ms, amplitude)
    unit: String,
    modifier: Modifier = Modifier,
    isStreaming: Boolean = true,           // live streaming yes/no
    frozenTimeRange: ClosedRange<Long>? = null,
    frozenAmpRange: Pair<Float, Float>? = null,
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // With fewer than two samples nothing is drawn, not even the grid.
        if (data.size < 2) return@Canvas

        // Chart layout
        val padL = 120f
        val padR = 60f
        val padT = 24f
        val padB = 24f
        // The 120 px left margin leaves room for the time labels, which are drawn from x = 4.
        val left = padL
        val right = size.width - padR
        val top = padT
        val bottom = size.height - padB
        val chartW = right - left
        val chartH = bottom - top

        // Time range
        val (tStart, tEnd, timeSpan) = if (isStreaming) {
            // The streaming window is the last 60 s of wall-clock time, so the timestamps must be
            // epoch milliseconds, and older samples are skipped by drawTrace.
            val now = System.currentTimeMillis()
            val windowMs = 60_000L
            Triple(now - windowMs, now, windowMs)
        } else {
            if (frozenTimeRange != null) {
                val s = frozenTimeRange.start
                val e = frozenTimeRange.endInclusive
                // The floor of 1 ms keeps the later divisions by timeSpan from dividing by zero
                // when start equals end.
                Triple(s, e, (e - s).coerceAtLeast(1L))
            } else {
                val dataStart = data.first().first
                val dataEnd = data.last().first
                Triple(dataStart, dataEnd, (dataEnd - dataStart).coerceAtLeast(1L))
            }
        }

        // Amplitude range
        val (aMin, aMax) = if (isStreaming) {
            // The range is symmetric about the mean: for values 1, 2, 6 the mean is 3, the largest
            // deviation is 3, half is 3.6, giving -0.6..6.6. The 0.1 floor keeps a flat signal
            // from giving a zero-width range.
            val mean = data.map { it.second }.sum() / data.size
            val yPadding = data.maxOfOrNull { abs(it.second - mean) } ?: 1f
            val half = (yPadding * 1.2f).coerceAtLeast(0.1f)
            Pair(mean - half, mean + half)
        } else {
            if (frozenAmpRange != null) {
                Pair(frozenAmpRange.first, frozenAmpRange.second)
            } else {
                // Fallback
                val mean = data.map { it.second }.sum() / data.size
                val yPadding = data.maxOfOrNull { abs(it.second - mean) } ?: 1f
                val half = (yPadding * 1.2f).coerceAtLeast(0.1f)
                Pair(mean - half, mean + half)
            }
        }

        // Draw grid + labels
        drawGridAndLabels(
            tStart, tEnd, timeSpan, aMin, aMax,
            left, right, top, bottom, chartW, chartH, unit
        )

        // Draw trace
        drawTrace(
            data, tStart, tEnd, timeSpan, aMin, aMax,
            left, top, chartW, chartH
        )
    }
}

private fun DrawScope.drawGridAndLabels(
    tStart: Long, tEnd: Long, timeSpan: Long,
    aMin: Float, aMax: Float,
    left: Float, right: Float, top: Float, bottom: Float,
    chartW: Float, chartH: Float, unit: String
) {
    val gridColor = Color.Gray.copy(alpha = 0.25f)
    val labelPaint = Paint().apply {
        color = android.graphics.Color.GRAY
        textSize = 24f
        isAntiAlias = true
    }
    val aRange = aMax - aMin

    // Determine time grid interval
    val gridIntervalMs = when {
        // A 60 s streaming window is not above 60 000, so it gets 5 s lines, about twelve per
        // window.
        timeSpan > 60_000L -> 10_000L
        timeSpan > 30_000L -> 5_000L
        timeSpan > 10_000L -> 2_000L
        timeSpan > 5_000L -> 1_000L
        else -> 500L
    }

    // Horizontal time-grid lines
    var gtMs = (tStart / gridIntervalMs + 1) * gridIntervalMs
    // The first line falls on the first multiple strictly after tStart, even if tStart is itself a
    // multiple; for example, tStart 12 345 with a 5 000 interval gives lines at 15 000, 20 000 and
    // onward up to tEnd.
    while (gtMs <= tEnd) {
        val yGt = top + (gtMs - tStart).toFloat() / timeSpan * chartH
        drawLine(gridColor, Offset(left, yGt), Offset(right, yGt), 1f)

        // Labels show only UTC minutes, seconds and milliseconds, so hours are not shown.
        val timeLabel = formatUtcTime(gtMs)
        drawContext.canvas.nativeCanvas.drawText(
            timeLabel, 4f, yGt + 8f, labelPaint
        )
        gtMs += gridIntervalMs
    }

    // Vertical amplitude-grid lines
    val numGridLines = 5
    // Six iterations draw both edges of five equal bands, each labelled with aMin plus i/5 of the
    // range below the bottom edge.
    repeat(numGridLines + 1) { i ->
        val xGa = left + i.toFloat() / numGridLines * chartW
        drawLine(gridColor, Offset(xGa, top), Offset(xGa, bottom), 1f)

        val ampLabel = "%.1f".format(aMin + (i * aRange / numGridLines))
        drawContext.canvas.nativeCanvas.drawText(
            ampLabel, xGa - 20f, bottom + 22f, labelPaint
        )
    }

    // Amplitude unit label
    drawContext.canvas.nativeCanvas.drawText(
        "[$unit]", right - 40f, top - 6f,
        Paint().apply {
            color = android.graphics.Color.GRAY
            textSize = 22f
            isAntiAlias = true
        }
    )

}

private fun DrawScope.drawTrace(
    data: List<Pair<Long, Float>>,
    tStart: Long, tEnd: Long, timeSpan: Long,
    aMin: Float, aMax: Float,
    left: Float, top: Float, chartW: Float, chartH: Float
) {
    if (timeSpan <= 0L) return

    val path = Path()
    var started = false
    val aRange = aMax - aMin

    for ((tMs, value) in data) {
        // Points are joined in list order, so data is expected in time order; out-of-window
        // samples are dropped, not clamped.
        if (tMs < tStart || tMs > tEnd) continue
        val screenX = left + (value - aMin) / aRange * chartW
        val screenY = top + (tMs - tStart).toFloat() / timeSpan * chartH
        // Clamp to chart area
        val clampedX = screenX.coerceIn(left, left + chartW)
        // Amplitudes outside aMin..aMax are pinned to the chart edge rather than dropped.
        val clampedY = screenY.coerceIn(top, top + chartH)
        // The first kept point starts the path; if none is in the window, the path stays empty and
        // draws nothing.
        if (!started) {
            path.moveTo(clampedX, clampedY)
            started = true
        } else {
            path.lineTo(clampedX, clampedY)
        }
    }

    drawPath(
        path,
        color = AppColor.accentBlue,
        style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * Format UTC time with millisecond precision:
 *   mm:ss.SSS → "15:04.123"
 */
private fun formatUtcTime(utcMs: Long): String {
    // The UTC zone makes labels independent of the device time zone, and Locale.US keeps the
    // digits fixed.
    val fmt = SimpleDateFormat("mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return fmt.format(Date(utcMs))
}
