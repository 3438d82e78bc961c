/*
 * Composable cancel button for the new-project dialog. Pressing it only sets the shared dialog
 * flag to false, so any name or description already typed stays in its state.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R

internal class CancelNewProjectButton(
    private val showNewProjectDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showNewProjectDialog.value = false },
        ) {
            Text(stringResource(R.string.cancel))
        }
    }
}
