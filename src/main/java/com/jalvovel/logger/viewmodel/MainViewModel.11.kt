package com.jalvovel.logger.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.utils.FileManager
import com.jalvovel.logger.utils.ProjectImporter
import com.jalvovel.logger.utils.UserPreferences
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as SeismicApp
    private val projectRepository: ProjectRepository = app.projectRepository
    private val userPreferences: UserPreferences = app.userPreferences

    /**
     * 导入项目：
     * - 同名项目：
     *   - MERGE_EXISTING：合并到现有项目
     *   - 其他策略：创建副本（自动避免重名）
     * - 不同名项目：创建新项目
     */
    fun importProject(
        zipUri: Uri,
        projectPolicy: ProjectImporter.ProjectPolicy,
        stationPolicy: ProjectImporter.StationPolicy,
        onImportComplete: (ProjectImporter.ImportResult) -> Unit
    ) {
        viewModelScope.launch {
            var createdProjectId: Long? = null
            try {
                Log.d("MainViewModel", "开始导入项目")

                // 1. 读取 ZIP 中的项目信息
                val targetProjectName = scanProjectNameFromZip(zipUri)
                // Returns before any project is inserted, so there is nothing to roll back.
                if (targetProjectName == null) {
                    onImportComplete(ProjectImporter.ImportResult(
                        success = false,
                        importedStations = 0,
                        importedProfiles = 0,
                        errorMessage = "无法解析ZIP文件"
                    ))
                    return@launch
                }

                // Matching uses normalized names on both sides, while the suffix loop checks exact
                // names.
                val targetNorm = normalizeProjectName(targetProjectName)
                val existingProject = projectRepository.getAllProjectsOnce()
                    .firstOrNull { normalizeProjectName(it.name) == targetNorm }

                // 2. 读取描述
                val importDescription = scanProjectDescriptionFromZip(zipUri)

                val importCreator = getGlobalCreator() ?: getDeviceModel()

                // Merging needs both a normalized-name match and MERGE_EXISTING; any other case
                // imports into a new project.
                val isMergeToExisting = existingProject != null && projectPolicy == ProjectImporter.ProjectPolicy.MERGE_EXISTING
                val projectIdToUse: Long = if (isMergeToExisting) {
                    // 合并到现有项目
                    val p = existingProject!!
                    Log.d("MainViewModel", "项目合并到现有项目: ${p.name} (id=${p.id})")
                    p.id
                } else {
                    // 创建新项目：同名时自动加后缀避免冲突
                    var t = targetProjectName
                    // Appends " (2)", " (3)" and so on until the exact name is free, e.g. "Survey"
                    // becomes "Survey (3)" when "Survey" and "Survey (2)" exist.
                    var counter = 2
                    while (projectRepository.getProjectByName(t) != null) {
                        t = "${targetProjectName} ($counter)"
                        counter++
                    }

                    val newProject = Project(
                        name = t,
                        description = importDescription,
                        creator = importCreator
                    )
                    val newId = projectRepository.insertProject(newProject)
                    // Recorded only when this import inserted the project, so both rollback paths
                    // delete projects created here and never an existing project that was merged
                    // into.
                    createdProjectId = newId
                    newId
                }

                // 4. 导入台站数据
                val result = getProjectImporter().importProject(
                    zipUri = zipUri,
                    targetProjectId = projectIdToUse,
                    conflictStrategy = ProjectImporter.ConflictStrategy.MERGE,
                    stationPolicy = stationPolicy
                )

                // The importer does not know which project branch was taken, so the flag is set
                // here.
                val resultWithFlag = result.copy(isMergedIntoExistingProject = isMergeToExisting)

                Log.d("MainViewModel", "导入完成: 合并项目=$isMergeToExisting 新增台站${resultWithFlag.addedStations} 合并台站${resultWithFlag.mergedStations} 跳过${resultWithFlag.skippedStations} 新增记录${resultWithFlag.addedRecords} 去重${resultWithFlag.dedupSkipped}")

                // 5. 如果导入失败且创建了新项目，删除空项目
                if (!resultWithFlag.success && createdProjectId != null) {
                    // A failed delete is only logged, so onImportComplete is still called with the
                    // import result.
                    try {
                        projectRepository.getProjectById(projectIdToUse)?.let {
                            projectRepository.deleteProject(it)
                        }
                    } catch (e: Exception) {
                        Log.w("MainViewModel", "回滚导入项目失败: ${e.message}")
                    }
                }

                // 6. 如果导入了头像，更新用户头像路径
                if (resultWithFlag.hasAvatar) {
                    val avatarFile = FileManager.getAvatarFile(app)
                    // The preference is updated only when the avatar file is actually on disk.
                    if (avatarFile.exists()) {
                        userPreferences.setAvatarPath(avatarFile.absolutePath)
                        Log.d("MainViewModel", "头像已从导入项目更新")
                    }
                }

                onImportComplete(resultWithFlag)
            } catch (e: Exception) {
                Log.e("MainViewModel", "导入项目失败", e)

                // 异常时清理新建的空项目
                val id = createdProjectId
                if (id != null) {
                    // Covers exceptions thrown after insertProject; if the failure came earlier,
                    // createdProjectId is still null and nothing is deleted.
                    try {
                        projectRepository.getProjectById(id)?.let {
                            projectRepository.deleteProject(it)
                        }
                    } catch (ex: Exception) {
                        Log.w("MainViewModel", "回滚导入项目失败: ${ex.message}")
                    }
                }
                onImportComplete(ProjectImporter.ImportResult(
                    success = false,
                    importedStations = 0,
                    importedProfiles = 0,
                    errorMessage = e.message
                ))
            }
        }
    }

}
