/*
 * Orders scan items by RSSI, from strongest signal to weakest.
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.gdst.GdstScanItem

private class RssiDescendingComparator : Comparator<GdstScanItem> {
    override fun compare(a: GdstScanItem, b: GdstScanItem): Int = compareValues(b.rssi, a.rssi)
}
