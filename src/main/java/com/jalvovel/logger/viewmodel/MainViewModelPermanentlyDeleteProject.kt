/*
 * Permanently deletes a project in a fixed order: for each station, its records and file directory
 * are removed first, then all station rows for the project, then the project row itself.
 */
package com.jalvovel.logger.viewmodel

/**
 * 永久删除项目及其所有数据和文件
 */
suspend fun MainViewModel.deleteProjectWithStations(projectId: Long) {
    try {
        android.util.Log.d("MainViewModel", "开始永久删除项目: $projectId")

        // 获取项目下的所有台站
        val stations = stationRepository.getAllStationsByProjectOnce(projectId)
        android.util.Log.d("MainViewModel", "找到 ${stations.size} 个台站")

        // 删除所有台站的文件和记录
        for (station in stations) {
            android.util.Log.d("MainViewModel", "删除台站: ${station.name} (ID: ${station.id})")

            // 删除台站的所有记录
            recordRepository.deleteRecordsByStation(station.id)

            // 删除台站的文件目录
            com.jalvovel.logger.utils.FileManager.deleteStationDir(getApplication<android.app.Application>(), projectId, station.id)
        }

        // 从数据库中删除台站
        stationRepository.permanentlyDeleteStationsByProject(projectId)
        android.util.Log.d("MainViewModel", "台站已从数据库删除")

        // 从数据库中删除项目
        projectRepository.permanentlyDeleteProject(projectId)
        android.util.Log.d("MainViewModel", "项目及所有关联数据已永久删除")
    } catch (e: Exception) {
        android.util.Log.e("MainViewModel", "项目永久删除失败", e)
    }
}
