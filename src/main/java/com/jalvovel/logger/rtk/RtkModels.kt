/*
 * Provides shared RTK helpers: fix-type codes, display labels, accuracy and summary formatting,
 * position statistics, and a device-name heuristic. binaryFixType turns a raw integer into a code,
 * and rtkFixLabel turns a code into Chinese display text. The summary and device-line builders
 * read an RtkMeta and tolerate null.
 */
package com.jalvovel.logger.rtk

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sqrt

const val RECORD_TYPE_RTK_LOCATION = "RTK_LOCATION"

/**
 * These string codes are what RtkMeta.fixType holds and what is stored in JSON. rtkFixLabel
 * translates them for display.
 */
const val RTK_FIX_NONE = "NONE"
const val RTK_FIX_SINGLE = "SINGLE"
const val RTK_FIX_DGPS = "DGPS"
const val RTK_FIX_PPS = "PPS"
const val RTK_FIX_RTK_FIXED = "RTK_FIXED"
const val RTK_FIX_RTK_FLOAT = "RTK_FLOAT"
const val RTK_FIX_DEAD_RECKONING = "DEAD_RECKONING"

/**
 * Only raw values 0 to 5 map to named codes. Any other value keeps its number, so 7 becomes
 * "RAW_7", which rtkFixLabel then shows as "未知解(7)".
 */
fun binaryFixType(raw: Int): String = when (raw) {
    0 -> RTK_FIX_NONE
    1 -> RTK_FIX_SINGLE
    2 -> RTK_FIX_DGPS
    3 -> RTK_FIX_PPS
    4 -> RTK_FIX_RTK_FIXED
    5 -> RTK_FIX_RTK_FLOAT
    else -> "RAW_$raw"
}

fun rtkFixLabel(fixType: String): String = when (fixType) {
    RTK_FIX_SINGLE -> "单点解"
    RTK_FIX_RTK_FIXED -> "固定解"
    RTK_FIX_RTK_FLOAT -> "浮点解"
    RTK_FIX_PPS -> "PPS"
    RTK_FIX_DGPS -> "差分"
    RTK_FIX_NONE -> "无定位"
    RTK_FIX_DEAD_RECKONING -> "航位推算"
    else -> if (fixType.startsWith("RAW_")) {
        "未知解(${fixType.removePrefix("RAW_")})"
    } else fixType
}

/** 小于 1 米时以厘米显示，否则以米显示；非有限或非正值显示「未知」。 */
fun formatRtkAccuracy(meters: Double): String {
    // Locale.US forces a dot as the decimal separator. For example, 0.0123 becomes "±1.2 cm" and
    // 1.5 becomes "±1.50 m".
    if (meters.isInfinite() || meters.isNaN() || meters <= 0.0) return "未知"
    return if (meters < 1.0) {
        String.format(Locale.US, "±%.1f cm", meters * 100.0)
    } else {
        String.format(Locale.US, "±%.2f m", meters)
    }
}

fun computeRtkStats(samples: List<RtkSample>): RtkStats {
    if (samples.isEmpty()) {
        return RtkStats(0.0, 0.0, 0.0, 0.0, 0.0, 0)
    }
    val n = samples.size
    val meanLat = samples.sumOf { it.latitude } / n
    val meanLon = samples.sumOf { it.longitude } / n
    val meanAlt = samples.sumOf { it.altitude } / n
    if (n < 2) {
        return RtkStats(meanLat, meanLon, meanAlt, 0.0, 0.0, n)
    }
    // Degrees are converted to local metres, with longitude scaled by the cosine of the mean
    // latitude. For example, two samples 0.00001° of latitude apart each deviate 0.5566 m, giving
    // stdH = sqrt(0.6196 / 1) ≈ 0.787.
    val metersPerLat = 111_320.0
    val metersPerLon = metersPerLat * cos(Math.PI * meanLat / 180.0)
    var varE = 0.0
    var varN = 0.0
    var varV = 0.0
    for (s in samples) {
        val dN = (s.latitude - meanLat) * metersPerLat
        val dE = (s.longitude - meanLon) * metersPerLon
        val dV = s.altitude - meanAlt
        varE += dE * dE
        varN += dN * dN
        varV += dV * dV
    }
    // This is the sample standard deviation (dividing by n - 1), which is why n must be at least
    // 2. East and north variance are summed into one horizontal figure.
    val stdH = sqrt((varE + varN) / (n - 1))
    val stdV = sqrt(varV / (n - 1))
    return RtkStats(meanLat, meanLon, meanAlt, stdH, stdV, n)
}

internal fun finiteOr(value: Double, fallback: Double): Double {
    return if (value.isInfinite() || value.isNaN()) fallback else value
}

fun rtkRecordSummary(meta: RtkMeta?): String {
    if (meta == null) return "RTK 定位"
    val parts = mutableListOf(rtkFixLabel(meta.fixType))
    parts += "高程 ${"%.2f".format(Locale.US, meta.alt)}m"
    // Negative spreads print as 0.000. For example, alt 12.3 produces "高程 12.30m".
    parts += "STD±${"%.3f".format(Locale.US, meta.stdH.coerceAtLeast(0.0))}m"
    return parts.joinToString(" · ")
}

fun rtkRecordDeviceLine(meta: RtkMeta?): String {
    if (meta == null) return ""
    val parts = mutableListOf<String>()
    // Empty fields are omitted. If every field is empty, the result is an empty string.
    if (meta.deviceName.isNotEmpty()) parts += "设备 ${meta.deviceName}"
    if (meta.source.isNotEmpty()) parts += "链路 ${meta.source}"
    if (meta.utcTime.isNotEmpty()) parts += "UTC ${meta.utcTime}"
    return parts.joinToString(" · ")
}

fun looksLikeRtkDeviceName(name: String): Boolean {
    val n = name.trim()
    if (n.isEmpty()) return false
    // The name is trimmed before testing. For example, "AB12CD" matches the six-or-more ASCII
    // letter, digit, underscore or hyphen rule, while "AB 12" does not.
    return n.contains("RTK", ignoreCase = true) ||
        n.contains("GNSS", ignoreCase = true) ||
        n.matches(Regex("^[A-Za-z0-9_-]{6,}$"))
}
