/*
 * Dispose handler that tells the sensor view model to stop monitoring when its effect leaves
 * composition.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.jalvovel.logger.ui.viewmodel.SensorViewModel

public class StopMonitoringOnDispose(
  private val viewModel: SensorViewModel,
) : DisposableEffectResult {
  public override fun dispose() {
    viewModel.stopMonitoring()
  }
}
