/*
 * Orders DeviceCheckStation items by sortOrder; any other element, including null, makes the cast
 * throw.
 */
package com.jalvovel.logger.viewmodel

/**
 * 设备检查台站 - 根据排序顺序排序比较器
 */
class DeviceCheckStationSortOrderComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as DeviceCheckStation).sortOrder, (b as DeviceCheckStation).sortOrder)
}
