/*
 * Renders one device row of a lazy list in portrait layout, drawing the device at the given index
 * as a card without the swipe hint.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.ui.components.DeviceCard

internal class PortraitDeviceItem(
    private val items: List<Device>,
    private val onDeviceClick: (Device) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val device = items[index]
        // The handler is remembered per callback and device, so it is reused until either changes.
        DeviceCard(
            device = device,
            showSwipeHint = false,
            onClick = remember(onDeviceClick, device) { PlainDeviceClick(onDeviceClick, device) }
        )
    }
}
