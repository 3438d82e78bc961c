/*
 * Back arrow for the sensor monitor that first asks the view model to stop recording when a
 * recording is active, using the given context. Only after that does it call onBack, so the stop
 * request always comes before navigation.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jalvovel.logger.ui.viewmodel.SensorViewModel

internal class SensorMonitorNavigationIcon(
  private val viewModel: SensorViewModel,
  private val context: Context,
  private val onBack: () -> Unit,
  private val isRecording: State<Boolean>,
) {
  @Composable
  operator fun invoke() {
    IconButton(
      onClick = {
        if (isRecording.value) {
          viewModel.stopRecording(context)
        }
        onBack()
      },
      content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
    )
  }
}
