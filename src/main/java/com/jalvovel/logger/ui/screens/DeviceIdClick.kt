package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Device

/**
 * Click handler that passes the device's id to onDeviceClick.
 */
class DeviceIdClick(
    /**
     * Callback receiving the id of the clicked device.
     * Format: (deviceId) -> Unit
     */
    private val onDeviceClick: (Long) -> Unit,
    /**
     * The device this handler belongs to.
     */
    private val device: Device
) : () -> Unit {
    /**
     * Executes when the user clicks this item.
     */
    override fun invoke() {
        // Only the id leaves this handler, taken from the Device captured when the handler was
        // built.
        onDeviceClick(device.id)
    }
}
