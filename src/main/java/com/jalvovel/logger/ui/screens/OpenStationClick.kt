/*
 * Click handler object that stops the scanner, clears the shared scanning flag, then opens the
 * station using its id.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.MutableState
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.viewmodel.DeviceCheckStation

internal class OpenStationClick(
    private val scanner: GdstScanner, private val onOpenStation: (Long) -> Unit, private val station: DeviceCheckStation, private val scanning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Stopping the scan and clearing the flag happen before the callback, so the scan has
        // already ended when the station opens.
        scanner.stopScan()
        scanning.value = false
        onOpenStation(station.stationId)
    }
}
