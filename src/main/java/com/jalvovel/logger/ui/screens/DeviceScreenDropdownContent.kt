/*
 * Builds the Rename and Delete entries of a device overflow menu, and each click only flips the
 * caller's shared MutableState flags instead of acting itself. Both clicks first close the menu
 * and then raise the matching dialog flag for the caller to observe.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Device

internal class DeviceScreenDropdownContent(
  private val current: Device?,
  private val showMenu: MutableState<Boolean>,
  private val renameInput: MutableState<String>,
  private val showRename: MutableState<Boolean>,
  private val showDelete: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    dropdownMenu: ColumnScope,
  ) {
    // Rename
    DropdownMenuItem(
      text = { Text(stringResource(R.string.rename)) },
      onClick = {
        showMenu.value = false
        renameInput.value = current?.name ?: ""
        showRename.value = true
      },
    )

    // Delete
    DropdownMenuItem(
      text = { Text(stringResource(R.string.delete)) },
      onClick = {
        showMenu.value = false
        showDelete.value = true
      },
    )
  }
}
