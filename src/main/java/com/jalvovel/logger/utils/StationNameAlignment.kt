/*
 * Zero-pads each station name's trailing number to one width, the larger of 2 and the longest
 * trailing digit run in the batch, and flags renames that would clash. Names with no trailing
 * digits get no entry in the result.
 */
package com.jalvovel.logger.utils

/**
 * 把形如 "POS1"/"POS7"/"POS10" 这类尾部数字台站名统一到最大宽度（默认两位）。
 * 数值越大位数越高（POS10 保持原样不截断）。
 * 同时检测批量内的跨台站重名。
 *
 * 用法示例：
 *   StationNameAlignment.compute(listOf(1L to "POS1", 2L to "POS7", 3L to "POS10"))
 *   -> [POS01, POS07, POS10] each conflict=false
 */
object StationNameAlignment {

    /**
     * The lazy prefix leaves the whole trailing digit run to group 2, so "A12B3" splits into
     * "A12B" and "3".
     */
    private val tailDigits = Regex("^(.*?)(\\d+)$")

    fun compute(stations: List<Pair<Long, String>>): List<StationNameRename> {
        // 1) 确定目标宽度：取现有最大数字位数，最低 2
        var maxWidth = 2
        for ((_, name) in stations) {
            val m = tailDigits.find(name) ?: continue
            maxWidth = maxOf(maxWidth, m.groupValues[2].length)
        }

        // 2) 计划新名 + 冲突检测
        val plannedNames = mutableSetOf<String>()
        val results = mutableListOf<StationNameRename>()
        for ((id, oldName) in stations) {
            val m = tailDigits.find(oldName)
            if (m == null) {
                // 没有尾部数字 → 保留原名，不动
                continue
            }
            val prefix = m.groupValues[1]
            // padStart never shortens: at width 3, "POS1" becomes "POS001" and "POS123" stays as
            // it is.
            val digits = m.groupValues[2].padStart(maxWidth, '0')
            val newName = prefix + digits

            val conflict = if (newName == oldName) {
                false
            } else {
                val inOtherStation = stations.any { (otherId, otherName) ->
                    otherId != id && otherName == newName
                }
                // A rename clashes if another station already bears the new name, or an earlier
                // station in this batch was planned to it; unchanged names are never flagged, but
                // they still enter the planned set.
                inOtherStation || plannedNames.contains(newName)
            }
            plannedNames.add(newName)

            results.add(
                StationNameRename(
                    id = id,
                    oldName = oldName,
                    newName = newName,
                    conflict = conflict
                )
            )
        }
        return results
    }
}
