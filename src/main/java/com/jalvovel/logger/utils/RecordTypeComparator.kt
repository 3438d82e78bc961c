/*
 * Orders records by type rank: RTK_LOCATION first, then LOCATION, then every other type. Records
 * of equal rank compare as 0, which leaves ties to a chained comparator such as
 * ThenByDescendingComparator.
 */
package com.jalvovel.logger.utils

import com.jalvovel.logger.data.Record

import java.util.Comparator

import kotlin.comparisons.compareValues

// 按记录类型排序：RTK_LOCATION(0), LOCATION(1), 其他(2)
class RecordTypeComparator : Comparator<Record> {
    override fun compare(a: Record, b: Record): Int {
        val aOrder = when (a.type) {
            "RTK_LOCATION" -> 0
            "LOCATION" -> 1
            else -> 2
        }
        val bOrder = when (b.type) {
            "RTK_LOCATION" -> 0
            "LOCATION" -> 1
            else -> 2
        }
        return compareValues(aOrder, bOrder)
    }
}
