package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Device

/**
 * Click handler of a device card in the swipe-hint list: passes the device to onDeviceClick.
 */
class DeviceClick(
    private val onDeviceClick: (Device) -> Unit,
    private val device: Device
) : () -> Unit {
    override fun invoke() {
        onDeviceClick(device)
    }
}

/**
 * Click handler of a device card in the plain list (no swipe hint): passes the device to onDeviceClick.
 */
class PlainDeviceClick(
    private val onDeviceClick: (Device) -> Unit,
    private val device: Device
) : () -> Unit {
    override fun invoke() {
        onDeviceClick(device)
    }
}
