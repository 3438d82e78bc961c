/*
 * Draws the confirm button of a project delete dialog, sharing three MutableState holders with
 * ProjectDeleteCancelButton and the code that opens the dialog. A click passes the pending id, if
 * set, to onDeleteProject, then hides the dialog and clears the id and name.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R

internal class ProjectDeleteButton(
    private val onDeleteProject: (Long) -> Unit,
    private val projectToDeleteId: MutableState<Long?>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val projectToDeleteName: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered per onDeleteProject, yet it reads the state holders at click
        // time, so it sees the current selection.
        Button(
            onClick = remember(onDeleteProject) {
                {
                    val projectId: Long? = projectToDeleteId.value
                    // A null id skips deletion, yet the dialog still closes.
                    if (projectId != null) {
                        onDeleteProject.invoke(projectId)
                    }
                    // Close the confirmation dialog and clear the pending selection
                    showDeleteConfirmDialog.value = false
                    projectToDeleteId.value = null
                    projectToDeleteName.value = ""
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text(stringResource(R.string.delete))
        }
    }
}
