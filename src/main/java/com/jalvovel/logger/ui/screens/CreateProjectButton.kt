/*
 * Composable confirm button for the new-project dialog. On press it hands the typed name and
 * description to the supplied callback, then closes the dialog and empties both fields.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R

internal class CreateProjectButton(
    private val onCreateProject: (String, String?) -> Unit,
    private val projectName: MutableState<String>,
    private val projectDesc: MutableState<String>,
    private val showNewProjectDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                // A blank description is passed on as null
                val description = projectDesc.value
                onCreateProject.invoke(
                    projectName.value,
                    if (description.isBlank()) null else description,
                )
                showNewProjectDialog.value = false
                projectName.value = ""
                projectDesc.value = ""
            },
        ) {
            Text(stringResource(R.string.create))
        }
    }
}
