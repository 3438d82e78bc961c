/*
 * Turns a per-station key function into an index-based key by reading the station at that index.
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.viewmodel.DeviceCheckStation

class StationCheckItemKey(
    private val key: (DeviceCheckStation) -> Any,
    private val items: List<DeviceCheckStation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
