/*
 * Imports stations from a ZIP into an existing project in merge mode and, when the archive carried
 * an avatar, points the avatar preference at the local avatar file. A failure is reported as an
 * ImportResult built with false, two zeros and the exception message.
 */
package com.jalvovel.logger.viewmodel

import android.net.Uri
import com.jalvovel.logger.utils.ProjectImporter

/**
 * 导入台站到指定项目（合并到已有项目）
 */
suspend fun MainViewModel.runStationImport(targetProjectId: Long, zipUri: Uri, onImportComplete: (ProjectImporter.ImportResult) -> Unit) {
    try {
        android.util.Log.d("MainViewModel", "开始导入台站到项目 $targetProjectId")

        // 合并模式导入
        val result = projectImporter.importProject(
            zipUri,
            targetProjectId,  // 合并到目标项目
            ProjectImporter.ConflictStrategy.MERGE
        )

        android.util.Log.d("MainViewModel", "台站导入完成: 成功${result.importedStations}, 跳过${result.skippedStations}")

        // 如果压缩包内有头像，应用到本设备
        if (result.hasAvatar) {
            val avatarFile = com.jalvovel.logger.utils.FileManager.getAvatarFile(app)
            // The preference is set only when the file exists, so a missing avatar file leaves the
            // stored path as it was.
            if (avatarFile.exists()) {
                userPreferences.setAvatarPath(avatarFile.absolutePath)
            }
        }

        onImportComplete(result)
    } catch (e: Exception) {
        android.util.Log.e("MainViewModel", "导入台站失败", e)
        onImportComplete(ProjectImporter.ImportResult(false, 0, 0, e.message))
    }
}
