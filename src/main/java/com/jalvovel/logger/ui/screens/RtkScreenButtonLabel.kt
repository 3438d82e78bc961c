/*
 * Label for the RTK scan button that reads the shared scanning flag, so it recomposes and swaps
 * between the scanning and scan-devices strings whenever the flag changes, always at 14 sp.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.jalvovel.logger.R

internal class RtkScreenButtonLabel(
  private val scanning: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    rowScope: RowScope,
  ) {
    val text: String = if (scanning.value) {
      stringResource(R.string.rtk_scanning_devices)
    } else {
      stringResource(R.string.rtk_scan_devices)
    }
    Text(
      text,
      fontSize = 14.sp,
    )
  }
}
