/*
 * Holds one decoded snapshot of a GDST device's status as an immutable data class and turns it
 * into display text and JSON. summary, detailLines and formatStatus all read the same fields. They
 * use companion helpers that map work-state codes and GPS quality numbers to labels and print
 * whole numbers without decimals. Optional rows are dropped when their fields are empty or not
 * positive. toJson writes every field under its property name so parse can rebuild the object,
 * while toMetaJson writes a smaller set with some renamed keys plus a device id and name from the
 * caller.
 */
package com.jalvovel.logger.gdst

import java.util.Locale
import org.json.JSONObject

/**
 * GDST 设备状态的解析结果。
 *
 * 提供列表摘要、详情行、整段格式化文本，以及 JSON 序列化 / 反序列化。
 */
data class GdstStatus(
    val sn: String = "",
    val snValue: Long = 0,
    val model: String = "",
    val adModel: String = "",
    val batteryModel: String = "",
    val firmware: String = "",
    val sdVersion: String = "",
    val projectId: Int = 0,
    val line: Double = 0.0,
    val point: Double = 0.0,
    val batteryVoltage: Double = 0.0,
    val batteryPercent: Int = 0,          // 负值表示不可用
    val temperature: Double = 0.0,
    val tiltDeg: Double = 0.0,
    val workState: String = "UNKNOWN",    // SLEEPING/READY/SAMPLING/FULL_SAMPLE_TEST/BUILTIN_TEST/CLOCK_SYNC/UNKNOWN
    val samplingIntervalMs: Double = 0.0,
    val channels: Int = 0,
    val gainDb: Int = 0,
    val geophoneOhm: Double = 0.0,
    val gnssText: String = "",
    val gnssLat: Double? = null,
    val gnssLon: Double? = null,
    val utcText: String = "",
    val storageText: String = "",
    val extraText: String = "",
    val multiChannelResistanceStatus: String = "",
    val multiChannelEnergyLevelStatus: String = "",
    val gpsMode: String = "",             // GPS 模式
    val qualityIndicator: Int = 0,        // 0=优, 1=良, 2=中, 3=差
    val numGSU: Int = 0,                  // GSU 数量
    val numGSV: Int = 0,                  // GSV 数量
    val phaseText: String = "",           // 相位
    val filterText: String = "",          // 滤波
    val ppsText: String = "",             // PPS
    val sdWriteTime: Int = 0,             // SD 卡写入时间
    val rawHex: String = "",
    val source: String = "BLE-ADV",       // 数据来源
    val updatedAt: Long = 0
) {
    /** 列表副标题的简短文本（状态 + 电量） */
    fun summary(): String {
        // workStateLabel matches exact upper-case codes, so any other string, including "UNKNOWN"
        // or a lower-case code, shows as 未知.
        val st = workStateLabel(workState)
        // A negative percent means unavailable and prints "--"; for example READY with 85 gives
        // "就绪 · 85%", and READY with -1 gives "就绪 · --".
        val pct = if (batteryPercent >= 0) "${batteryPercent}%" else "--"
        return "$st · $pct"
    }

    /**
     * 详细多行文本，用于列表展开 / 详情页展示。
     * 每行 key=value，顺序即展示顺序；部分空值行会跳过。
     */
    fun detailLines(): List<Pair<String, String>> {
        // Rows are appended in display order; the state, battery, temperature, tilt, impedance and
        // location rows are always present, and the rest appear only when their fields carry data.
        val out = mutableListOf<Pair<String, String>>()
        out.add("状态" to workStateLabel(workState))
        if (adModel.isNotEmpty() || batteryModel.isNotEmpty()) {
            // Either model being present is enough for this row, and the missing side shows 未知, so
            // adModel "X" with an empty battery model gives "X / 未知".
            out.add("AD / 电池" to "${adModel.ifEmpty { "未知" }} / ${batteryModel.ifEmpty { "未知" }}")
        }
        // 4C 系列提示
        if (is4CModel(model)) {
            out.add("系列" to "ALLSEIS 4C（新增支持，待真机验证）")
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale is; a percent
        // of -1 with 3.7 V renders as "--（3.70 V）".
        out.add("电量" to "${if (batteryPercent >= 0) "$batteryPercent%" else "--"}（${"%.2f".format(Locale.US, batteryVoltage)} V）")
        // %.0f rounds to a whole number, so 23.6 ℃ shows as 24.
        out.add("温度" to "${"%.0f".format(Locale.US, temperature)} ℃")
        out.add("倾角" to "${"%.0f".format(Locale.US, tiltDeg)}°")
        out.add("检波器阻抗" to "${"%.0f".format(Locale.US, geophoneOhm)} Ω")
        if (line > 0 || point > 0)
            out.add("测线 / 测点" to "${formatNumber(line)} / ${formatNumber(point)}")
        // A channel count of zero or less hides both the channel row and the gain row; an interval
        // of 2.0 prints "2 ms", 0.5 prints "0.50 ms", and zero or a negative value prints 未知.
        if (channels > 0) {
            out.add("通道 / 采样间隔" to "$channels 通道 · ${if (samplingIntervalMs > 0) formatNumber(samplingIntervalMs) + " ms" else "未知"}")
            out.add("增益" to "$gainDb dB")
        }
        // This row is always added, and empty GNSS text falls back to 未知.
        out.add("定位" to gnssText.ifEmpty { "未知" })
        if (gnssLat != null && gnssLon != null)
            // Both coordinates must be non-null; the N and E prefixes are fixed text, and any sign
            // stays inside the six-decimal number.
            out.add("设备坐标" to "N%.6f, E%.6f".format(Locale.US, gnssLat, gnssLon))
        if (gpsMode.isNotEmpty())
            // The quality number goes through gpsQualityLabel, so values outside 0 to 3 show as
            // 未知.
            out.add("GPS 模式" to "$gpsMode · 质量 ${gpsQualityLabel(qualityIndicator)} · GSU/GSV $numGSU/$numGSV")
        // One combined row appears if any of the three texts is set, with 未知 standing in for each
        // empty one.
        if (phaseText.isNotEmpty() || filterText.isNotEmpty() || ppsText.isNotEmpty())
            out.add("相位/滤波/PPS" to "${phaseText.ifEmpty { "未知" }} / ${filterText.ifEmpty { "未知" }} / ${ppsText.ifEmpty { "未知" }}")
        if (multiChannelResistanceStatus.isNotEmpty())
            out.add("通道阻抗" to multiChannelResistanceStatus)
        if (multiChannelEnergyLevelStatus.isNotEmpty())
            out.add("通道能量" to multiChannelEnergyLevelStatus)
        if (utcText.isNotEmpty())
            out.add("设备时间（UTC）" to utcText)
        if (storageText.isNotEmpty())
            out.add("存储" to storageText)
        if (firmware.isNotEmpty())
            out.add("固件" to firmware)
        // extraText is shown only here and is not part of formatStatus.
        if (extraText.isNotEmpty())
            out.add("其他" to extraText)
        return out
    }

    /** 分享 / 详情卡里的整段格式化文本 */
    fun formatStatus(): String = buildList {
        add("SN：$sn　型号：$model")
        if (adModel.isNotEmpty() || batteryModel.isNotEmpty())
            add("AD：${adModel.ifEmpty { "未知" }}　电池：${batteryModel.ifEmpty { "未知" }}")
        add("状态：${workStateLabel(workState)}")
        add("电量：${if (batteryPercent >= 0) "$batteryPercent%" else "--"}（${"%.2f".format(Locale.US, batteryVoltage)} V）　温度：${"%.0f".format(Locale.US, temperature)} ℃")
        add("倾角：${"%.0f".format(Locale.US, tiltDeg)}°　阻抗：${"%.0f".format(Locale.US, geophoneOhm)} Ω")
        if (line > 0 || point > 0) add("测线/测点：${formatNumber(line)} / ${formatNumber(point)}")
        if (channels > 0) add("通道：$channels　采样间隔：${if (samplingIntervalMs > 0) formatNumber(samplingIntervalMs) + " ms" else "未知"}　增益：$gainDb dB")
        // Unlike detailLines, this location line is always present and prints gnssText as it is,
        // even when empty.
        add("定位：$gnssText")
        if (gnssLat != null && gnssLon != null)
            add("设备坐标：N%.6f, E%.6f".format(Locale.US, gnssLat, gnssLon))
        if (gpsMode.isNotEmpty())
            add("GPS 模式：$gpsMode　质量：${gpsQualityLabel(qualityIndicator)}　GSU/GSV：$numGSU/$numGSV")
        if (phaseText.isNotEmpty() || filterText.isNotEmpty() || ppsText.isNotEmpty())
            add("相位：${phaseText.ifEmpty { "未知" }}　滤波：${filterText.ifEmpty { "未知" }}　PPS：${ppsText.ifEmpty { "未知" }}")
        if (multiChannelResistanceStatus.isNotEmpty())
            add("通道阻抗：$multiChannelResistanceStatus")
        if (multiChannelEnergyLevelStatus.isNotEmpty())
            add("通道能量：$multiChannelEnergyLevelStatus")
        if (utcText.isNotEmpty())
            add("设备时间(UTC)：$utcText")
        if (storageText.isNotEmpty())
            add("存储：$storageText")
        if (firmware.isNotEmpty())
            add("固件：$firmware")
    }.joinToString("\n")

    /** 会话元数据 JSON，附带设备 ID 与设备名。 */
    fun toMetaJson(deviceId: Long, deviceName: String?): String {
        // The metadata keys differ from toJson: battery percent goes under "battery", tilt under
        // "tiltX" and the GNSS text under "gpsFix", so parse does not read those fields back from
        // this output.
        val o = JSONObject()
        o.put("sn", sn)
        o.put("model", model)
        o.put("adModel", adModel)
        o.put("batteryModel", batteryModel)
        o.put("firmware", firmware)
        o.put("battery", batteryPercent)
        o.put("batteryVoltage", batteryVoltage)
        o.put("temperature", temperature)
        o.put("tiltX", tiltDeg)
        o.put("gpsFix", gnssText)
        o.put("workState", workState)
        o.put("line", line)
        o.put("point", point)
        o.put("samplingIntervalMs", samplingIntervalMs)
        o.put("channels", channels)
        o.put("gainDb", gainDb)
        o.put("geophoneOhm", geophoneOhm)
        o.put("utcText", utcText)
        o.put("storageText", storageText)
        o.put("source", source)
        o.put("raw", rawHex)
        o.put("deviceId", deviceId)
        // In org.json, putting a null value removes the key, so a null device name leaves
        // "deviceName" out of the object.
        o.put("deviceName", deviceName)
        return o.toString()
    }

    /** 序列化为 JSON，可由 [parse] 还原。 */
    fun toJson(): String {
        // Every constructor property is written under its own name, and these are the keys parse
        // reads back.
        val o = JSONObject()
        o.put("sn", sn); o.put("snValue", snValue); o.put("model", model)
        o.put("adModel", adModel); o.put("batteryModel", batteryModel)
        o.put("firmware", firmware); o.put("sdVersion", sdVersion); o.put("projectId", projectId)
        o.put("line", line); o.put("point", point)
        o.put("batteryVoltage", batteryVoltage); o.put("batteryPercent", batteryPercent)
        o.put("temperature", temperature); o.put("tiltDeg", tiltDeg)
        o.put("workState", workState); o.put("samplingIntervalMs", samplingIntervalMs)
        o.put("channels", channels); o.put("gainDb", gainDb)
        o.put("geophoneOhm", geophoneOhm); o.put("gnssText", gnssText)
        // JSONObject.NULL keeps the key present with an explicit null, because putting a Kotlin
        // null would drop the key; parse treats an absent key and a JSON null alike as a missing
        // coordinate.
        o.put("gnssLat", if (gnssLat == null) JSONObject.NULL else gnssLat)
        o.put("gnssLon", if (gnssLon == null) JSONObject.NULL else gnssLon)
        o.put("utcText", utcText); o.put("storageText", storageText)
        o.put("extraText", extraText)
        o.put("multiChannelResistanceStatus", multiChannelResistanceStatus)
        o.put("multiChannelEnergyLevelStatus", multiChannelEnergyLevelStatus)
        o.put("gpsMode", gpsMode)
        o.put("qualityIndicator", qualityIndicator)
        o.put("numGSU", numGSU)
        o.put("numGSV", numGSV)
        o.put("phaseText", phaseText)
        o.put("filterText", filterText)
        o.put("ppsText", ppsText)
        o.put("sdWriteTime", sdWriteTime)
        o.put("rawHex", rawHex); o.put("source", source); o.put("updatedAt", updatedAt)
        return o.toString()
    }

    // Holds the label and number-formatting helpers used by the instance formatters; each one
    // depends only on its arguments.
    companion object {
        fun workStateLabel(state: String): String = when (state) {
            "SLEEPING" -> "休眠"
            "READY" -> "就绪"
            "SAMPLING" -> "采集中"
            "FULL_SAMPLE_TEST" -> "满量程自检中"
            "BUILTIN_TEST" -> "内置自检中"
            "CLOCK_SYNC" -> "时钟同步中"
            else -> "未知"
        }

        private fun formatNumber(v: Double): String = when {
            // Whole finite values print as integers, so 1203.0 gives "1203", and other values get
            // two decimals, so 12.5 gives "12.50"; NaN fails the equality test and infinity is
            // excluded, so both go through %.2f.
            v == Math.floor(v) && !v.isInfinite() -> v.toLong().toString()
            else -> "%.2f".format(Locale.US, v)
        }

        /** 质量指示 0-3 → 质量文字 */
        fun gpsQualityLabel(q: Int): String = when (q) {
            // Codes 0 to 3 map from best to worst quality, and any other value falls through to
            // 未知.
            0 -> "优"
            1 -> "良"
            2 -> "中"
            3 -> "差"
            else -> "未知"
        }

        /** 判断是否 4C 系列 */
        fun is4CModel(model: String): Boolean =
            model.contains("4C") || model.contains("GXSS-01")

        /** 从 JSON 重建 GdstStatus。输入为 null/空或解析失败时返回 null。 */
        fun parse(json: String?): GdstStatus? {
            // Null or empty input returns null before any parsing is attempted.
            if (json.isNullOrEmpty()) return null
            return try {
                // A malformed string makes the JSONObject constructor throw, and the catch below
                // turns that into null.
                val o = JSONObject(json)
                // Missing keys fall back to the same defaults as the constructor, so "{}" yields a
                // default status; isNull is true for both an absent key and a JSON null, and that
                // keeps the coordinates null.
                GdstStatus(
                    sn = o.optString("sn", ""),
                    snValue = o.optLong("snValue", 0),
                    model = o.optString("model", ""),
                    adModel = o.optString("adModel", ""),
                    batteryModel = o.optString("batteryModel", ""),
                    firmware = o.optString("firmware", ""),
                    sdVersion = o.optString("sdVersion", ""),
                    projectId = o.optInt("projectId", 0),
                    line = o.optDouble("line", 0.0),
                    point = o.optDouble("point", 0.0),
                    batteryVoltage = o.optDouble("batteryVoltage", 0.0),
                    batteryPercent = o.optInt("batteryPercent", 0),
                    temperature = o.optDouble("temperature", 0.0),
                    tiltDeg = o.optDouble("tiltDeg", 0.0),
                    workState = o.optString("workState", "UNKNOWN"),
                    samplingIntervalMs = o.optDouble("samplingIntervalMs", 0.0),
                    channels = o.optInt("channels", 0),
                    gainDb = o.optInt("gainDb", 0),
                    geophoneOhm = o.optDouble("geophoneOhm", 0.0),
                    gnssText = o.optString("gnssText", ""),
                    gnssLat = if (o.isNull("gnssLat")) null else o.optDouble("gnssLat"),
                    gnssLon = if (o.isNull("gnssLon")) null else o.optDouble("gnssLon"),
                    utcText = o.optString("utcText", ""),
                    storageText = o.optString("storageText", ""),
                    extraText = o.optString("extraText", ""),
                    multiChannelResistanceStatus = o.optString("multiChannelResistanceStatus", ""),
                    multiChannelEnergyLevelStatus = o.optString("multiChannelEnergyLevelStatus", ""),
                    gpsMode = o.optString("gpsMode", ""),
                    qualityIndicator = o.optInt("qualityIndicator", 0),
                    numGSU = o.optInt("numGSU", 0),
                    numGSV = o.optInt("numGSV", 0),
                    phaseText = o.optString("phaseText", ""),
                    filterText = o.optString("filterText", ""),
                    ppsText = o.optString("ppsText", ""),
                    sdWriteTime = o.optInt("sdWriteTime", 0),
                    rawHex = o.optString("rawHex", ""),
                    source = o.optString("source", "BLE-ADV"),
                    updatedAt = o.optLong("updatedAt", 0)
                )
            } catch (_: Exception) {
                // Any exception during construction or field reads is swallowed here, so callers
                // get either a full object or null, never a partial one.
                null
            }
        }
    }
}
