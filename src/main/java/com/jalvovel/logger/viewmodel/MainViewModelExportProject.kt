/*
 * Exports a project's stations, with their records and devices, to a ZIP through ProjectExporter
 * and passes the file, or null on failure, to the callback. Stations are loaded once up front,
 * while records and devices are fetched per station through the lambdas handed to the exporter.
 */
package com.jalvovel.logger.viewmodel

import java.io.File
import java.util.Locale

/**
 * 导出项目到ZIP
 */
suspend fun MainViewModel.runProjectExport(
    projectId: Long,
    projectName: String,
    projectDescription: String?,
    creator: String?,
    stationIds: List<Long>?,
    onExportComplete: (File?) -> Unit
) {
    try {
        android.util.Log.d("MainViewModel", "开始导出项目: $projectName")

        val stations = stationRepository.getAllStationsByProjectOnce(projectId)
        android.util.Log.d("MainViewModel", "找到 ${stations.size} 个台站")

        // An empty project cancels progress and reports null before any exporter is created.
        if (stations.isEmpty()) {
            android.util.Log.w("MainViewModel", "项目下没有台站，无法导出")
            progressManager.cancel()
            onExportComplete(null)
            return
        }

        // 确定导出语言：跟随系统时，英文系统导出英文，否则导出中文
        val language = userPreferences.getLanguage()
        // For example, a "system" setting on a French device locale exports in "zh", and an
        // explicit "en" setting is passed through unchanged.
        val exportLanguage = if (language == "system") {
            if (Locale.getDefault().language == "en") "en" else "zh"
        } else {
            language
        }

        val exporter = com.jalvovel.logger.utils.ProjectExporter(
            getApplication<android.app.Application>(),
            progressManager,
            exportLanguage
        )
        val zipFile = exporter.exportProject(
            projectId,
            projectName,
            projectDescription.orEmpty(),
            creator.orEmpty(),
            userPreferences.getAvatarPath(),
            stations,
            { stationId -> recordRepository.getRecordsByStationId(stationId) },
            { stationId -> deviceRepository.getDevicesOnce(stationId) },
            stationIds
        )

        android.util.Log.d("MainViewModel", "项目导出成功: ${zipFile.absolutePath}")
        onExportComplete(zipFile)
    } catch (e: Exception) {
        android.util.Log.e("MainViewModel", "项目导出失败", e)
        progressManager.cancel()
        onExportComplete(null)
    }
}
