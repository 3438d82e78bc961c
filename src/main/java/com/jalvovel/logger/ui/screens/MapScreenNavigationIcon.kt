/*
 * Back arrow for the map screen's top bar that forwards clicks straight to the caller's onBack
 * callback, with no content description.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class MapScreenNavigationIcon(
  private val onBack: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    IconButton(
      onClick = onBack,
      content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
    )
  }
}
