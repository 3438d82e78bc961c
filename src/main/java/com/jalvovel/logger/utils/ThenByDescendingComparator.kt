/*
 * Wraps another record comparator and breaks its ties by timestamp, newest first, by swapping the
 * arguments to compareValues. A nonzero result from previous is returned unchanged.
 */
package com.jalvovel.logger.utils

import com.jalvovel.logger.data.Record

import java.util.Comparator

import kotlin.comparisons.compareValues

class ThenByDescendingComparator(
    private val previous: Comparator<Record>
) : Comparator<Record> {
    override fun compare(a: Record, b: Record): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.timestamp, a.timestamp) // 按时间戳降序
    }
}
