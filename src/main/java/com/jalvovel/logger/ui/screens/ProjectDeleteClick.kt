/*
 * Click handler that stages a project for deletion. It copies the project's id and name into
 * shared state, then raises the confirm-dialog flag so the dialog can show them.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.MutableState
import com.jalvovel.logger.data.Project

internal class ProjectDeleteClick(
    private val project: Project,
    private val projectToDeleteId: MutableState<Long?>,
    private val projectToDeleteName: MutableState<String>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        projectToDeleteId.value = project.id
        projectToDeleteName.value = project.name
        showDeleteConfirmDialog.value = true
    }
}
