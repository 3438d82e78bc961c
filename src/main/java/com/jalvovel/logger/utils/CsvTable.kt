package com.jalvovel.logger.utils

/**
 * 解析后的 CSV：首行为列名（headers），其余为数据行（rows，按列取文本）。
 */
data class CsvTable(
    val fileName: String,
    val headers: List<String>,
    val rows: List<List<String>>
)
