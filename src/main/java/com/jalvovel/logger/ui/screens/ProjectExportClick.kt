/*
 * Click handler that passes a project's id, name, description and creator, in that order, to the
 * export callback; the last two may be null.
 */
package com.jalvovel.logger.ui.screens

import com.jalvovel.logger.data.Project

internal class ProjectExportClick(
    private val onExportProject: (Long, String, String?, String?) -> Unit,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        onExportProject.invoke(
            project.id,
            project.name,
            project.description,
            project.creator,
        )
    }
}
