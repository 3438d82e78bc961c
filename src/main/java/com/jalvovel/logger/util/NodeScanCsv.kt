/*
 * Turns scanned node records into CSV text. build sorts the devices by SN and formats each status
 * field into one row, and every cell passes through escape before it is joined. The helpers fmt
 * and number handle per-value number formatting. The output starts with a byte-order mark and uses
 * CRLF line ends, and the single shared date formatter fills the last-seen column for each row.
 */
package com.jalvovel.logger.util

import com.jalvovel.logger.gdst.GdstScanItem
import com.jalvovel.logger.gdst.GdstStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 扫描到的节点 -> CSV 文本（Excel 直开不乱码：带 UTF-8 BOM）。
 * <p>最后一列为“更新时间”；电量、采样间隔、通道数、增益、更新时间未上报则留空。</p>
 */
object NodeScanCsv {

    /**
     * The header has 23 columns in the same order as the row list in build, so adding or moving a
     * column means changing both places.
     */
    const val HEADER =
        "序号,SN,型号,工作状态,电量(%),电压(V),温度(℃),倾斜(°),固件,SD版本," +
            "采样间隔(ms),通道数,增益(dB),AD型号," +
            "工程号,桩号,点号," +
            "GNSS,存储,其它,RSSI(dBm),设备地址,更新时间"

    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * @param devices  设备列表；输出前按 SN（不区分大小写）排序，序号为排序后的序号。
     * @param lastSeen SN -> 最近上报的电脑时钟毫秒；无则该列留空。
     */
    fun build(devices: List<GdstScanItem>, lastSeen: Map<String, Long>): String {
        val sb = StringBuilder()
        sb.append('\uFEFF')                          // UTF-8 BOM，Excel 中文
        sb.append(HEADER).append("\r\n")

        // Sorting compares an uppercased copy of each SN, so "ab1" and "AB2" sort next to each
        // other. The serial number i + 1 follows the sorted order, not the input order.
        devices.sortedBy { it.status.sn.uppercase(Locale.US) }.forEachIndexed { i, item ->
            val s = item.status
            // A negative battery percent means not reported and gives an empty cell, while 0 is
            // still printed as 0.
            val battery = s.batteryPercent.takeIf { it >= 0 }?.toString() ?: ""
            // 数值字段：未上报（默认 0/空）留空
            val sampling = if (s.samplingIntervalMs > 0.0) number(s.samplingIntervalMs) else ""
            val channels = if (s.channels > 0) s.channels.toString() else ""
            // Gain is left blank only when it is exactly 0, so negative gains are still written.
            val gain = if (s.gainDb != 0) s.gainDb.toString() else ""
            // lastSeen is looked up by the raw SN, so its key must match status.sn case for case.
            // A missing key leaves the cell empty.
            val upd = lastSeen[s.sn]?.let { timeFmt.format(Date(it)) } ?: ""

            val row = listOf(
                (i + 1).toString(),
                s.sn,
                s.model,
                GdstStatus.workStateLabel(s.workState),
                battery,
                fmt(s.batteryVoltage, 2),
                fmt(s.temperature, 1),
                fmt(s.tiltDeg, 0),
                s.firmware,
                s.sdVersion,
                sampling,
                channels,
                gain,
                s.adModel,
                s.projectId.toString(),
                number(s.line),
                number(s.point),
                s.gnssText,
                s.storageText,
                s.extraText,
                item.rssi.toString(),
                item.deviceId,
                upd,
            ).joinToString(",") { escape(it) }

            sb.append(row).append("\r\n")
        }
        return sb.toString()
    }

    /**
     * Locale.US keeps the decimal separator a dot, never a comma that would split the cell. For
     * example, fmt(3.14159, 2) gives 3.14 and fmt(12.7, 0) gives 13.
     */
    private fun fmt(v: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", v)

    /** Double -> 字符串：整数去小数点；2.5000 -> 2.5 */
    private fun number(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString()
        else String.format(Locale.US, "%.4f", v).trimEnd('0').trimEnd('.')

    /** RFC 4180：含逗号/引号/换行则整体加引号、内部引号写成 "" */
    private fun escape(value: String): String {
        // Both \r and \n trigger quoting, so a line break inside a value stays in one cell. For
        // example, a"b is written as "a""b".
        return if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 ||
            value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
        ) "\"" + value.replace("\"", "\"\"") + "\""
        else value
    }
}
