/*
 * Draws the cancel button of the project delete dialog, using the same state holders as
 * ProjectDeleteButton. A click hides the dialog and clears the pending id and name without calling
 * any delete callback.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R

internal class ProjectDeleteCancelButton(
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val projectToDeleteId: MutableState<Long?>,
    private val projectToDeleteName: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The remembered lambda has no keys, so it keeps the holders captured on first
        // composition.
        TextButton(
            onClick = remember {
                {
                    // Close the confirmation dialog and clear the pending selection
                    showDeleteConfirmDialog.value = false
                    projectToDeleteId.value = null
                    projectToDeleteName.value = ""
                }
            }
        ) {
            Text(stringResource(R.string.cancel))
        }
    }
}
