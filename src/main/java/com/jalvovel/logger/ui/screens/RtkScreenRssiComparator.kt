/*
 * Orders RTK devices strongest signal first, so rssi -40 sorts before -70 because the arguments
 * are compared reversed.
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.rtk.RtkDevice
import kotlin.comparisons.compareValues

public class RtkScreenRssiComparator<T> : Comparator<T> {
  public override fun compare(a: T, b: T): Int {
    return compareValues((b as RtkDevice).rssi, (a as RtkDevice).rssi)
  }
}
