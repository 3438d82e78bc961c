/*
 * Draws a spectrogram on a Compose Canvas, turning each frame's magnitudes into a row of coloured
 * rectangles with frequency bins laid out left to right. Colour comes from a 256-entry
 * blue-cyan-yellow-red lookup table, scaled by the minimum and maximum found across all frames.
 * The composable computes the chart area and this scaling once, then passes each row to
 * drawFrameRow. Rows are placed either by their window timestamps within the given range or as
 * equal slices of the height. Frequency and, when a range is given, time axes are drawn over the
 * rows using the native canvas and android.graphics.Paint.
 */
package com.jalvovel.logger.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.jalvovel.logger.sensor.SpectrogramFrame
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.ranges.ClosedRange

/** Blue-cyan-yellow-red colormap: LUT[i] gives ARGB for value i/255. */
private val COLORMAP = IntArray(256).also { lut ->
    for (i in 0..255) {
        // t runs from 0 to 1, and within each quarter s rises linearly from 0 to 1; for example,
        // i=64 gives t≈0.251 in the second band, s≈0.004, which is almost pure blue.
        val t = i / 255f
        val r: Float; val g: Float; val b: Float
        when {
            t < 0.25f -> { val s = t / 0.25f;         r = 0f;             g = 0f;             b = 0.5f + s * 0.5f }
            t < 0.50f -> { val s = (t - 0.25f) / .25f; r = 0f;             g = s;              b = 1f }
            t < 0.75f -> { val s = (t - 0.50f) / .25f; r = s;              g = 1f;             b = 1f - s }
            else       -> { val s = (t - 0.75f) / .25f; r = 1f;             g = 1f - s;         b = 0f }
        }
        // Components are truncated, not rounded, so b=0.5 becomes 127.
        lut[i] = android.graphics.Color.argb(255, (r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
    }
}

/**
 * Renders list of [SpectrogramFrame]s as a colour chart.
 * X-axis  = frequency (0 → Nyquist, linear)
 * Y-axis  = time, oldest at top, newest at bottom
 * Colour  = magnitude
 *
 * If [timeRange] is provided, each frame's row spans from its window start to its
 * window end timestamp across the visible range. Frames outside the range are
 * skipped, and rows are clipped to the chart area.
 *
 * If [timeRange] is null the chart falls back to equal-height rows filling all height.
 */
@Composable
fun SpectrogramChart(
    frames: List<SpectrogramFrame>,
    sampleRateHz: Float,
    timeRange: ClosedRange<Long>? = null,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // An empty list draws nothing, not even the axes.
        if (frames.isEmpty()) return@Canvas

        // The left padding holds the time labels and the bottom padding holds the frequency
        // labels.
        val padLeft   = 50f
        val padRight  = 50f
        val padTop    = 16f
        val padBottom = 24f
        val chartLeft   = padLeft
        val chartRight  = size.width  - padRight
        val chartTop    = padTop
        val chartBottom = size.height - padBottom
        val chartH      = chartBottom - chartTop

        // Global min/max across all frames for consistent colour scaling
        var minDb = Float.MAX_VALUE
        // The start value is -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive
        // float, not the most negative one.
        var maxDb = -Float.MAX_VALUE
        frames.forEach { frame -> frame.mag.forEach { v -> if (v < minDb) minDb = v; if (v > maxDb) maxDb = v } }
        // This floor avoids dividing by zero when every magnitude is equal; in that case every bin
        // maps to colour index 0.
        val range = (maxDb - minDb).coerceAtLeast(1e-10f)

        if (timeRange != null) {
            // Position rows by each frame's window start/end time
            val span = (timeRange.endInclusive - timeRange.start).coerceAtLeast(1L)
            frames.forEach { frame ->
                val windowStartMs = frame.windowStartMs
                val windowEndMs = frame.utcTimeMs
                // Skip frames entirely outside visible range
                if (windowEndMs < timeRange.start || windowStartMs > timeRange.endInclusive) return@forEach
                
                // For a range of 0..10000 ms with chartH 200, a window of 2500..5000 spans
                // chartTop+50 to chartTop+100.
                val yStart = chartTop + (windowStartMs - timeRange.start).toFloat() / span * chartH
                val yEnd = chartTop + (windowEndMs - timeRange.start).toFloat() / span * chartH
                // Clamping trims frames that only partly overlap the range; a row clamped to zero
                // height still gets 0.5 px from drawFrameRow.
                drawFrameRow(frame.mag, minDb, range,
                    chartLeft, chartRight,
                    yStart.coerceIn(chartTop, chartBottom),
                    yEnd.coerceIn(chartTop, chartBottom))
            }
        } else {
            // The first frame goes at the top, and the guard is redundant here because the list
            // was checked as non-empty.
            val rowH = chartH / frames.size.coerceAtLeast(1)
            frames.forEachIndexed { i, frame ->
                drawFrameRow(frame.mag, minDb, range,
                    chartLeft, chartRight,
                    chartTop + i * rowH,
                    chartTop + (i + 1) * rowH)
            }
        }

        drawFreqAxis(sampleRateHz, chartLeft, chartRight, chartTop, chartBottom)
        if (timeRange != null) drawTimeAxis(timeRange, chartLeft, chartRight, chartTop, chartBottom)
    }
}

/**
 * Draws one spectrogram row spanning [left, right] horizontally and
 * [yTop, yBottom] vertically. Bins are placed at linearly-spaced X positions.
 */
private fun DrawScope.drawFrameRow(
    frame: FloatArray,
    minDb: Float,
    range: Float,
    left: Float,
    right: Float,
    yTop: Float,
    yBottom: Float
) {
    val nBins = frame.size
    val w     = right - left
    val binW  = w / nBins
    // Rows thinner than half a pixel are drawn at 0.5 px so they stay visible.
    val rowH  = (yBottom - yTop).coerceAtLeast(0.5f)

    for (j in 0 until nBins) {
        // For example, with min -80, max -20 and range 60, a value of -50 gives 127.5, which
        // becomes index 127.
        val lutIdx = ((frame[j] - minDb) / range * 255).toInt().coerceIn(0, 255)
        // The extra 0.5 px width makes neighbouring bins overlap instead of leaving seams at
        // fractional edges.
        drawRect(
            color   = Color(COLORMAP[lutIdx]),
            topLeft = Offset(left + j * binW, yTop),
            size    = Size(binW + 0.5f, rowH)
        )
    }
}

private fun DrawScope.drawFreqAxis(
    sampleRateHz: Float, left: Float, right: Float, chartTop: Float, chartBottom: Float
) {
    val axisPaint = Paint().apply {
        color       = android.graphics.Color.GRAY
        textSize    = 20f
        isAntiAlias = true
    }
    val gridColor = Color.Gray.copy(alpha = 0.7f)
    val nyquist   = sampleRateHz / 2f
    // A 50 Hz sample rate gives nyquist 25 and step 5, so ticks fall at 0, 5, …, 25.
    val step      = when {
        nyquist > 20f -> 5f
        nyquist > 10f -> 2f
        else          -> 1f
    }

    var freq = 0f
    while (freq <= nyquist) {
        val x = left + (freq / nyquist) * (right - left)
        drawLine(gridColor, Offset(x, chartBottom), Offset(x, chartBottom + 4f), 1f)
        // The label is shifted 8 px left to sit roughly under its tick.
        drawContext.canvas.nativeCanvas.drawText("%.0f".format(freq), x - 8f, chartBottom + 18f, axisPaint)
        freq += step
    }
    // "Hz" label above chartTop
    val labelPaint = Paint().apply {
        color       = android.graphics.Color.GRAY
        textSize    = 18f
        isAntiAlias = true
    }
    drawContext.canvas.nativeCanvas.drawText("Hz", right - 16f, chartTop - 4f, labelPaint)
}

/** Draws Y-axis time labels and horizontal grid lines. */
private fun DrawScope.drawTimeAxis(
    timeRange: ClosedRange<Long>,
    left: Float, right: Float, chartTop: Float, chartBottom: Float
) {
    val axisPaint = Paint().apply {
        color       = android.graphics.Color.GRAY
        textSize    = 20f
        isAntiAlias = true
    }
    val gridColor = Color.Gray.copy(alpha = 0.3f)
    val span      = timeRange.endInclusive - timeRange.start
    // A non-positive span draws no time labels.
    if (span <= 0L) return

    val stepMs       = when {
        span > 60000L -> 10000L
        span > 30000L -> 5000L
        else          -> 2000L
    }
    // The first boundary lies strictly after start, so 12345 with step 2000 gives 14000, and a
    // start of exactly 14000 skips to 16000.
    var boundaryMs   = (timeRange.start / stepMs + 1) * stepMs

    while (boundaryMs <= timeRange.endInclusive) {
        // This uses the same time-to-y mapping as the frame rows, so grid lines match row edges.
        val y = chartTop + ((boundaryMs - timeRange.start).toFloat() / span) * (chartBottom - chartTop)
        drawLine(gridColor, Offset(left, y), Offset(right, y), 1f)
        drawContext.canvas.nativeCanvas.drawText(
            formatUtcTime(boundaryMs), left - 44f, y + 7f, axisPaint)
        boundaryMs += stepMs
    }
}

private fun formatUtcTime(utcMs: Long): String {
    // A new formatter is built on each call; in UTC, 14000 ms formats as "00:14.000", showing only
    // minutes and seconds within the hour.
    val sdf = SimpleDateFormat("mm:ss.SSS", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date(utcMs))
}
