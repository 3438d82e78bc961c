package com.jalvovel.logger.utils

import com.jalvovel.logger.data.Record

/**
 * 坐标导入预览（未写库）：每个匹配到台站的有效行一条 entry；
 * unmatched 为找不到台站的名称，duplicates 为同一台站的后续行，invalidRows 为经纬度非法的行号。
 */
data class CoordinateImportPlan(
    val entries: List<Entry>,
    val unmatched: List<String>,
    val duplicates: List<String>,
    val invalidRows: List<Int>
) {
    /** loose = 仅宽松匹配命中（忽略大小写、空格、连字符与数字前导零） */
    data class Entry(
        val stationId: Long,
        val stationName: String,
        val csvName: String,
        val rowIndex: Int,
        val loose: Boolean,
        val record: Record
    )
}
