/*
 * Click handler that passes only the clicked project's id to the supplied callback.
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Project

internal class ProjectItemClick(
    private val onProjectClick: (Long) -> Unit,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        onProjectClick.invoke(project.id)
    }
}
