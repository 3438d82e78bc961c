/*
 * Click handler that loads a project's id, name and description into shared rename state, then
 * shows the rename dialog.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.MutableState
import com.jalvovel.logger.data.Project

internal class ProjectRenameClick(
    private val project: Project,
    private val renameProjectId: MutableState<Long>,
    private val renameProjectName: MutableState<String>,
    private val renameProjectDesc: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        renameProjectId.value = project.id
        renameProjectName.value = project.name
        // A null description becomes "", so the text field bound to this state always has a string
        // to show.
        renameProjectDesc.value = project.description ?: ""
        showRenameDialog.value = true
    }
}
