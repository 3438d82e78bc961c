/*
 * Renders one device row of a lazy list in landscape layout, drawing the device at the given index
 * as a card with the swipe hint shown.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.ui.components.DeviceCard

internal class LandscapeDeviceItem(
    private val items: List<Device>,
    private val onDeviceClick: (Device) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val device = items[index]
        // The click handler is remembered per callback and device, so recompositions reuse it
        // until either changes.
        DeviceCard(
            device = device,
            showSwipeHint = true,
            onClick = remember(onDeviceClick, device) { DeviceClick(onDeviceClick, device) }
        )
    }
}
