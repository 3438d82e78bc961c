/*
 * Builds a CSV report with one row per station, in list order, from the stations, the optional
 * session's found map and the per-station change lists, all keyed by stationId. Each row combines
 * station info, fields parsed from the found entry's status JSON, RSSI, and the count and summary
 * of changes. The text starts with a byte-order mark, uses CRLF line endings and escapes every
 * field through csv().
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Record
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.viewmodel.DeviceCheckStation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 查台详细报告 CSV：
 * - 每台站一行，含基本信息 + 本次扫描命中的设备状态 + 本次记录变更摘要；
 * - UTF-8 BOM + CRLF；
 * - 纯函数文件，不依赖 ViewModel 状态。
 */
internal object CheckReportCsv {

    const val HEADER = "序号,台站名,设备SN,查台状态,快照时间," +
        "工作状态,电量(%),电压(V),温度(℃),倾斜(°)," +
        "固件,SD版本,采样间隔(ms),通道数,增益(dB),AD型号," +
        "工程号,桩号,点号,GNSS,存储,其它,RSSI(dBm)," +
        "本次新增记录数,变更摘要"

    /**
     * One instance is shared by every build call and formats in the default time zone.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * @param stations 当前项目全部台站
     * @param session  本次查台会话，其中 found 的 key = stationId
     * @param changes  本次每台的记录增量：key = stationId，value 是该台名下增量记录
     */
    fun build(
        stations: List<DeviceCheckStation>,
        session: CheckSession?,
        changes: Map<Long, List<Record>>,
    ): String {
        val sb = StringBuilder().apply {
            // U+FEFF tells readers that check for a BOM to decode the text as UTF-8.
            append('\uFEFF')
            append(HEADER).append("\r\n")
        }
        stations.forEachIndexed { index, station ->
            val f = session?.found?.get(station.stationId)
            // A blank statusJson gives a null status, so every status column stays empty while the
            // row still shows 已找到 with its time and RSSI.
            val statusText = f?.statusJson?.takeIf { it.isNotBlank() }
            val status = statusText?.let { GdstStatus.parse(it) }
            val stationChanges = changes[station.stationId].orEmpty()

            val row = listOf(
                (index + 1).toString(),
                station.name,
                station.sn,
                when {
                    // A null session leaves f null for every station, so every row reads 未找到.
                    f == null -> "未找到"
                    else -> "已找到"
                },
                f?.let { timeFormat.format(Date(it.at)) }.orEmpty(),
                status?.let { GdstStatus.workStateLabel(it.workState) }.orEmpty(),
                status?.let { s -> if (s.batteryPercent >= 0) s.batteryPercent.toString() else "" }.orEmpty(),
                status?.let { fmt(it.batteryVoltage, 2) }.orEmpty(),
                status?.let { fmt(it.temperature, 1) }.orEmpty(),
                status?.let { fmt(it.tiltDeg, 0) }.orEmpty(),
                status?.firmware.orEmpty(),
                status?.sdVersion.orEmpty(),
                status?.let { s -> if (s.samplingIntervalMs > 0) number(s.samplingIntervalMs) else "" }.orEmpty(),
                status?.let { s -> if (s.channels > 0) s.channels.toString() else "" }.orEmpty(),
                status?.let { s -> if (s.gainDb != 0) s.gainDb.toString() else "" }.orEmpty(),
                status?.adModel.orEmpty(),
                status?.let { it.projectId.toString() }.orEmpty(),
                status?.let { number(it.line) }.orEmpty(),
                status?.let { number(it.point) }.orEmpty(),
                status?.gnssText.orEmpty(),
                status?.storageText.orEmpty(),
                status?.extraText.orEmpty(),
                f?.rssi?.toString().orEmpty(),
                stationChanges.size.toString(),
                summarizeChanges(stationChanges),
            )
            // Each field is escaped separately, so a comma inside a station name stays in one
            // column.
            sb.append(row.joinToString(",") { it.csv() }).append("\r\n")
        }
        return sb.toString()
    }

    /**
     * Locale.US keeps '.' as the decimal point, e.g. fmt(3.456, 2) gives "3.46".
     */
    private fun fmt(v: Double, decimals: Int): String = "%.${decimals}f".format(Locale.US, v)

    private fun number(v: Double): String {
        // Whole values print without decimals, e.g. 250.0 gives "250"; others round to four places
        // and drop trailing zeros, e.g. 0.125 gives "0.125".
        return if (v == v.toLong().toDouble()) v.toLong().toString()
        else "%.4f".format(Locale.US, v).trimEnd('0').trimEnd('.')
    }

    private fun String.csv(): String {
        // A field with a comma, quote or line break is wrapped in quotes with inner quotes
        // doubled, e.g. a"b becomes "a""b".
        val needQuote = indexOf(',') >= 0 || indexOf('"') >= 0 || indexOf('\n') >= 0 || indexOf('\r') >= 0
        return if (!needQuote) this else "\"" + replace("\"", "\"\"") + "\""
    }
}
