/*
 * Cleanup for the RTK screen that calls off on the BLE service with the rtk_screen tag, then stops
 * scanning.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.jalvovel.logger.rtk.RtkBleService

public class RtkScreenOnDispose(
  private val service: RtkBleService,
) : DisposableEffectResult {
  public override fun dispose() {
    service.off("rtk_screen")
    service.stopScan()
  }
}
