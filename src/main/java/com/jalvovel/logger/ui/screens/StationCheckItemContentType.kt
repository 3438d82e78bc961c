/*
 * Wraps a per-station content-type function as an index lookup into a fixed station list.
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.viewmodel.DeviceCheckStation

class StationCheckItemContentType(
    private val contentType: (DeviceCheckStation) -> Any?,
    private val items: List<DeviceCheckStation>,
) : (Int) -> Any? {
    /**
     * The index must be within the bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
