/*
 * Turns a coordinate CSV into previewable location records. parse decodes the bytes into a
 * CsvTable. autoSelectColumns guesses the station, latitude and longitude columns. buildPlan
 * matches each row's name to a known station and builds one Record per station through
 * buildSingleStationRecord. Nothing is written to storage here; the plan lists accepted entries
 * together with rejected names and rows. Every row index counts data rows only, after blank rows
 * are dropped and the header is removed.
 */
package com.jalvovel.logger.utils

import com.jalvovel.logger.data.Record
import java.util.Locale

/**
 * 坐标 CSV 导入：解析、自动选列、台站名匹配、生成 LOCATION / RTK_LOCATION 记录。
 * CSV 首行为列名，坐标为十进制度。
 */
object CoordinateCsvImporter {

    /** 解析 CSV（UTF-8，含 BOM；非 UTF-8 按 GBK）；分隔符取首行中最多的 , ; 或 Tab。空文件或无列名时返回 null */
    fun parse(bytes: ByteArray, fileName: String): CsvTable? {
        val utf8 = String(bytes, Charsets.UTF_8)
        // Any replacement character after UTF-8 decoding triggers a second decode as GBK. A
        // leading byte-order mark is then stripped so it does not join the first header.
        val text = (if ('\uFFFD' in utf8) String(bytes, charset("GBK")) else utf8).removePrefix("\uFEFF")
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return null
        // Ties go to the earlier candidate, so a first line with no separator at all splits on
        // commas.
        val sep = listOf(',', ';', '\t').maxBy { c -> firstLine.count { it == c } }
        val lines = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Inside quotes, a doubled quote becomes one literal quote and the second quote is
                // skipped.
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                // A quote opens only at the start of a cell; anywhere else outside quotes it stays
                // as text. Separators and line breaks inside quotes stay in the cell.
                c == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
                quoted -> cell.append(c)
                c == sep -> { row += cell.toString(); cell.clear() }
                c == '\n' || c == '\r' -> {
                    // A CR followed by LF counts as one line break.
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += cell.toString(); cell.clear()
                    // Rows whose cells are all blank are dropped, so once blank lines occur a row
                    // index no longer matches the file's line number.
                    if (row.any { it.isNotBlank() }) lines += row
                    row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // Flushes the last row when the text does not end with a line break. Example: lines
        // name,lat,lon and "A,1",30.1,120.2 give headers name, lat, lon and one row with cells A,1
        // then 30.1 then 120.2.
        row += cell.toString()
        if (row.any { it.isNotBlank() }) lines += row
        val headers = lines.firstOrNull()?.map { it.trim() } ?: return null
        if (headers.all { it.isEmpty() }) return null
        return CsvTable(fileName, headers, lines.drop(1))
    }

    /** 按列名猜（台站列, 纬度列, 经度列)，找不到的为 -1 */
    fun autoSelectColumns(table: CsvTable): Triple<Int, Int, Int> {
        val names = table.headers.map { it.lowercase(Locale.ROOT) }
        fun find(keys: List<String>, vararg taken: Int) =
            names.indices.firstOrNull { i -> i !in taken && keys.any { names[i].contains(it) } } ?: -1
        val lat = find(listOf("lat", "纬"))
        val lon = find(listOf("lon", "lng", "经"), lat)
        val station = find(listOf("station", "name", "point", "站", "点", "名", "桩"), lat, lon)
        return Triple(station, lat, lon)
    }

    private fun coordinate(table: CsvTable, rowIndex: Int, col: Int): Double? =
        table.rows.getOrNull(rowIndex)?.getOrNull(col)?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }

    /** 纬度在 ±90、经度在 ±180 内的数字才有效 */
    fun isRowValid(table: CsvTable, rowIndex: Int, latCol: Int, lonCol: Int): Boolean {
        val lat = coordinate(table, rowIndex, latCol) ?: return false
        val lon = coordinate(table, rowIndex, lonCol) ?: return false
        return lat in -90.0..90.0 && lon in -180.0..180.0
    }

    /** 按一行生成一条坐标记录（不写库）；该行经纬度非法时返回 null */
    fun buildSingleStationRecord(
        table: CsvTable,
        rowIndex: Int,
        stationId: Long,
        latColumnIndex: Int,
        lonColumnIndex: Int,
        type: String,
        importedAt: Long
    ): Record? {
        if (!isRowValid(table, rowIndex, latColumnIndex, lonColumnIndex)) return null
        // These cannot be null here, because isRowValid just parsed the same cells.
        val lat = coordinate(table, rowIndex, latColumnIndex)!!
        val lon = coordinate(table, rowIndex, lonColumnIndex)!!
        return Record(
            stationId = stationId,
            type = if (type.startsWith("RTK")) "RTK_LOCATION" else "LOCATION",
            timestamp = importedAt,
            filePath = null,
            textNote = "N${"%.6f".format(Locale.US, lat)}, E${"%.6f".format(Locale.US, lon)}",
            latitude = lat,
            longitude = lon
        )
    }

    /** 宽松匹配键：全角转半角、忽略大小写、空白、- 和 _，数字去前导零（POS01 = pos 1） */
    private fun looseKey(name: String): String {
        val half = name.map { if (it.code in 0xFF01..0xFF5E) (it.code - 0xFEE0).toChar() else it }.joinToString("")
        // Example: fullwidth ＰＯＳ-007 becomes POS-007, then pos007 after lowercasing and removing
        // the hyphen, then pos7. A run made only of zeros stays 0.
        return Regex("\\d+").replace(half.lowercase(Locale.ROOT).replace(Regex("[\\s\\u3000_-]"), "")) {
            it.value.trimStart('0').ifEmpty { "0" }
        }
    }

    /**
     * 生成导入预览：先按名称精确匹配，looseMatch 时再按宽松键匹配（须唯一）。
     * 同一台站只取第一条有效行。
     */
    fun buildPlan(
        table: CsvTable,
        type: String,
        stations: List<Pair<Long, String>>,
        stationCol: Int,
        latCol: Int,
        lonCol: Int,
        importedAt: Long,
        looseMatch: Boolean
    ): CoordinateImportPlan {
        // For duplicate station names, associateBy keeps the last station. The loose map keeps all
        // of them, and singleOrNull rejects ambiguous keys.
        val exact = stations.associateBy { it.second.trim() }
        val loose = stations.groupBy { looseKey(it.second) }
        val entries = mutableListOf<CoordinateImportPlan.Entry>()
        val unmatched = mutableListOf<String>()
        val duplicates = mutableListOf<String>()
        val invalid = mutableListOf<Int>()
        val used = HashSet<Long>()
        table.rows.forEachIndexed { i, row ->
            val name = row.getOrNull(stationCol)?.trim().orEmpty()
            // Rows with no station name are skipped without being reported. This includes every
            // row when stationCol is -1.
            if (name.isEmpty()) return@forEachIndexed
            val exactHit = exact[name]
            // Loose matching is tried only when there is no exact name hit.
            val station = exactHit ?: if (looseMatch) loose[looseKey(name)]?.singleOrNull() else null
            val record = station?.let { buildSingleStationRecord(table, i, it.first, latCol, lonCol, type, importedAt) }
            when {
                // The checks run in this order, so a row with invalid coordinates never claims its
                // station. A later valid row for that station can still become the entry.
                station == null -> unmatched += name
                record == null -> invalid += i
                // used.add returns false once the station already has an entry, so only its first
                // valid row is kept.
                !used.add(station.first) -> duplicates += name
                else -> entries += CoordinateImportPlan.Entry(station.first, station.second, name, i, exactHit == null, record)
            }
        }
        return CoordinateImportPlan(entries, unmatched, duplicates, invalid)
    }
}
