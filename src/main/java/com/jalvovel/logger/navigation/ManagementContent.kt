/*
 * Shows the station management page for one project, whose id comes from the navigation back-stack
 * arguments. It collects the project's stations and the project list from MainViewModel as Compose
 * state, looks up the current project's name, description and creator, and loads the last record
 * time for each station whenever the station list changes. It passes all of this to
 * ManagementScreen, along with callbacks that create or delete stations through the view model,
 * navigate to the capture and station-check routes, and export stations as a ZIP that is then
 * shared or reported with a toast.
 */
package com.jalvovel.logger.navigation

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvovel.logger.R
import com.jalvovel.logger.ui.screens.ManagementScreen
import com.jalvovel.logger.utils.ZipShare
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * 点位管理页内容入口
 *
 * 封装 Management 页全部业务逻辑（invoke 方法）。
 *
 * @param viewModel 各页通用 ViewModel
 * @param navController 导航控制器
 * @param context Context（用于导出后的分享与提示）
 */
internal class ManagementContent(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val context: Context
) {
    /**
     * Takes the animation scope and back-stack entry from the navigation graph, but only reads the
     * entry's arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric "projectId" argument yields null through toLongOrNull, and in
        // that case nothing is composed at all.
        val projectId = backStackEntry.arguments?.getString("projectId")?.toLongOrNull()
        if (projectId != null) {
            val stations by viewModel.getStations(projectId).collectAsState(initial = emptyList())
            val projects by viewModel.getProjects().collectAsState(initial = emptyList())
            // Recomputed whenever projects emits a new list; until the first emission the list is
            // empty, so currentProject is null and the name falls back to R.string.unknown.
            val currentProject = remember(projectId, projects) { projects.find { it.id == projectId } }
            val projectName = currentProject?.name ?: stringResource(R.string.unknown)
            val projectDescription = currentProject?.description
            val creator = currentProject?.creator

            var lastRecordTimes by remember { mutableStateOf<Map<Long, Long>>(emptyMap()) }
            // Keyed on stations, so the query restarts each time the station list emits; an empty
            // list skips the call and leaves lastRecordTimes as it was.
            LaunchedEffect(stations) {
                val stationIds = stations.map { it.id }
                if (stationIds.isNotEmpty()) {
                    lastRecordTimes = viewModel.getLastRecordTimes(stationIds)
                }
            }
            // In onExportStations an empty selection becomes null for stationIds, while a
            // non-empty selection passes the chosen ids through unchanged, and the export keeps
            // the plain project name.
            ManagementScreen(
                stations = stations,
                projectId = projectId,
                projectName = projectName,
                projectDescription = projectDescription,
                projectCreator = creator,
                lastRecordTimes = lastRecordTimes,
                onCreateStation = { name ->
                    viewModel.createStation(projectId, name)
                },
                onStationClick = { stationId ->
                    navController.navigate(Screen.Capture.createRoute(projectId, stationId))
                },
                onDeleteStation = { stationId ->
                    viewModel.permanentlyDeleteStation(stationId)
                },
                onExportStations = { selectedStationIds ->
                    val exportIds = if (selectedStationIds.isEmpty()) null else selectedStationIds
                    viewModel.exportProject(
                        projectId,
                        projectName,
                        projectDescription,
                        creator,
                        onResult = { zipFile ->
                            if (zipFile != null) {
                                Log.d("NavGraph", "ZIP文件已生成: ${zipFile.absolutePath}")
                                // shareZip reports whether sharing started; on false the user is
                                // told the file's absolute path instead, so the ZIP is never
                                // silently lost.
                                val shared = ZipShare.shareZip(context, zipFile)
                                if (!shared) {
                                    Toast.makeText(
                                        context,
                                        "已保存到 ${zipFile.absolutePath}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                // A null zipFile from exportProject is the failure signal, shown
                                // as the localized export_failed message.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.export_failed),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        },
                        stationIds = exportIds
                    )
                },
                onExportStation = { station ->
                    val exportProjectName = "${projectName}_${station.name}"
                    viewModel.exportProject(
                        projectId,
                        exportProjectName,
                        projectDescription,
                        creator,
                        onResult = { zipFile ->
                            if (zipFile != null) {
                                // This single-station export names the archive
                                // "<projectName>_<stationName>", so project "Bridge" with station
                                // "P1" becomes "Bridge_P1", and it limits stationIds to
                                // listOf(station.id); the share-or-toast handling matches the bulk
                                // export, but without the debug log.
                                val shared = ZipShare.shareZip(context, zipFile)
                                if (!shared) {
                                    Toast.makeText(context, "已保存到 ${zipFile.absolutePath}", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Same failure path as the bulk export: a null file shows
                                // export_failed for a long duration.
                                Toast.makeText(context, context.getString(R.string.export_failed), Toast.LENGTH_LONG).show()
                            }
                        },
                        stationIds = listOf(station.id)
                    )
                },
                viewModel = viewModel,
                navController = navController,
                onStationCheck = {
                    // 进入点位检查页面
                    navController.navigate(Screen.StationCheck.createRoute(projectId))
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}
