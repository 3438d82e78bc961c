/*
 * Wires the app's screens into one NavHost that starts at the projects route. Each route maps to a
 * small wrapper composable that reads its route arguments, collects state from the shared
 * MainViewModel and turns back or forward actions into navController calls. Two outside sources
 * also drive navigation. ZIP URIs from ExternalZipOpen.pending are buffered and handed to the
 * projects screen after the back stack is cut back to it, and an AudioToText target from the view
 * model is consumed and opened. Exports go through a CreateDocument launcher: the projects screen
 * sets pendingZipFile just before launching, and the result callback copies that file to the
 * chosen URI and then clears it.
 */
package com.jalvovel.logger.navigation

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.jalvovel.logger.R
import com.jalvovel.logger.ui.screens.AddDeviceScreen
import com.jalvovel.logger.ui.screens.AudioToTextScreen
import com.jalvovel.logger.ui.screens.CaptureScreen
import com.jalvovel.logger.ui.screens.DeviceScanScreen
import com.jalvovel.logger.ui.screens.DeviceScreen
import com.jalvovel.logger.ui.screens.MapScreen
import com.jalvovel.logger.ui.screens.ProjectsScreen
import com.jalvovel.logger.ui.screens.RtkScreen
import com.jalvovel.logger.ui.screens.SensorListScreen
import com.jalvovel.logger.ui.screens.SensorMonitorScreen
import com.jalvovel.logger.ui.screens.SettingsScreen
import com.jalvovel.logger.ui.screens.StationCheckScreen
import com.jalvovel.logger.utils.ExternalZipOpen
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Hosts every destination and owns the export launcher, the external-ZIP buffer and the view-model
 * navigation effect, so these live as long as NavGraph stays in composition.
 */
@Composable
fun NavGraph(navController: NavHostController, viewModel: MainViewModel = viewModel()) {
    val context = LocalContext.current
    val isNavigating by viewModel.isNavigating.collectAsState()
    
    // 文件导出状态
    var pendingZipFile by remember { mutableStateOf<File?>(null) }
    
    // 文件对话框启动器
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip")
    ) { uri: Uri? ->
        if (uri != null) {
            android.util.Log.d("NavGraph", "用户选择保存位置: $uri")
            android.util.Log.d("NavGraph", "pendingZipFile是否为null: ${pendingZipFile == null}")
            // Reads the file that onSaveAs stored just before launching the picker. If that state
            // is null when the result arrives, the else branch reports an export failure instead
            // of writing an empty document.
            pendingZipFile?.let { file ->
                try {
                    android.util.Log.d("NavGraph", "开始复制文件: ${file.absolutePath}")
                    android.util.Log.d("NavGraph", "源文件大小: ${file.length()} bytes")
                    // Streams the source file into the document URI chosen by the user; both
                    // streams are closed by use even when copyTo throws, and any exception lands
                    // in the catch below.
                    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                        file.inputStream().use { inputStream ->
                            val bytesCopied = inputStream.copyTo(outputStream)
                            android.util.Log.d("NavGraph", "复制了 $bytesCopied bytes")
                        }
                    }
                    android.util.Log.d("NavGraph", "文件复制成功")
                    android.widget.Toast.makeText(context, context.getString(R.string.export_success), android.widget.Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    android.util.Log.e("NavGraph", "文件复制失败", e)
                    android.widget.Toast.makeText(context, context.getString(R.string.export_failed_format, e.message ?: ""), android.widget.Toast.LENGTH_LONG).show()
                }
            } ?: run {
                android.util.Log.e("NavGraph", "错误：pendingZipFile为null，无法复制文件")
                android.widget.Toast.makeText(context, context.getString(R.string.export_failed), android.widget.Toast.LENGTH_LONG).show()
            }
            // Cleared after both success and failure so a later save cannot reuse a file from an
            // earlier export.
            pendingZipFile = null
        } else {
            android.util.Log.w("NavGraph", "用户取消了保存操作")
            // Cancelling the picker also drops the pending file, so the next onSaveAs always
            // starts from its own file.
            pendingZipFile = null
        }
    }
    
    // Keyed on Unit, this effect starts once when NavGraph enters composition and keeps collecting
    // until it leaves.
    // The ZIP goes on to the projects screen's import flow; the screens above it are closed.
    val externalZips = remember { Channel<Uri>(Channel.UNLIMITED) }
    // The channel is unbounded, so trySend never fails for lack of space; URIs wait there until
    // the projects screen collects them, even if that screen is not composed yet.
    LaunchedEffect(Unit) {
        ExternalZipOpen.pending.collect { uri ->
            try {
                externalZips.trySend(uri)
                // Pops every destination above the projects route, leaving it on top. If the
                // projects route is not on the back stack, popBackStack returns false and the
                // stack is left as it is.
                navController.popBackStack(Screen.Projects.route, inclusive = false)
            } catch (_: Exception) {}
        }
    }
    val navigationTarget by viewModel.navigationTarget.collectAsState()
    // Restarts whenever the target changes. Only AudioToText targets are acted on; the target is
    // cleared before navigating so that a recomposition with the same value does not push the
    // screen twice.
    LaunchedEffect(navigationTarget) {
        (navigationTarget as? MainViewModel.NavigationTarget.AudioToText)?.let {
            viewModel.clearNavigation()
            navController.navigate(Screen.AudioToText.createRoute(it.recordId))
        }
    }
    
    // Routes with their own enter and exit animations replace the host's default transitions; the
    // others keep the NavHost defaults.
    NavHost(
        navController = navController,
        startDestination = Screen.Projects.route
    ) {
        composable(Screen.Projects.route) {
            // The flow is remembered so recomposition does not create a new receiver;
            // receiveAsFlow hands each buffered URI to exactly one collector. onSaveAs stores the
            // file first and then launches the picker with the file name as the suggested title,
            // which is the order the result callback depends on.
            ProjectsContent(viewModel, navController, remember { externalZips.receiveAsFlow() }) { pendingZipFile = it; createDocumentLauncher.launch(it.name) }
        }
        
        composable(Screen.DeviceScan.route) {
            DeviceScanContent(navController)
        }
        
        // Station check, management, map and sensor monitor all fade in and out over 300 ms.
        composable(
            route = Screen.StationCheck.route,
            enterTransition = { androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(300)) },
            exitTransition = { androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300)) }
        ) {
            // The entry is passed along so the wrapper can read projectId from this destination's
            // own arguments.
            StationCheckContent(viewModel, navController, it)
        }
        
        composable(
            route = Screen.Settings.route
        ) {
            SettingsContent(viewModel, navController)
        }
        
        composable(
            route = Screen.Management.route,
            enterTransition = { androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(300)) },
            exitTransition = { androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300)) }
        ) {
            // ManagementContent returns a function that is called here with the destination's
            // animated scope and back stack entry.
            ManagementContent(viewModel, navController, context)(this, it)
        }
        
        composable(
            route = Screen.Map.route,
            enterTransition = { androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(300)) },
            exitTransition = { androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300)) }
        ) {
            MapContent(viewModel, navController, it)
        }
        
        composable(Screen.SensorList.route) {
            SensorListContent(navController)
        }
        
        composable(
            route = Screen.SensorMonitor.route,
            enterTransition = { androidx.compose.animation.fadeIn(animationSpec = androidx.compose.animation.core.tween(300)) },
            exitTransition = { androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300)) }
        ) {
            SensorMonitorContent(navController, it)
        }
        
        // The offset lambda returns the full width, so the screen enters from the right edge and
        // leaves toward it; RTK and device use the same 300 ms slide.
        composable(
            route = Screen.Capture.route,
            enterTransition = { 
                androidx.compose.animation.slideInHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it }
            },
            exitTransition = { 
                androidx.compose.animation.slideOutHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it }
            }
        ) {
            CaptureContent(viewModel, navController, it)
        }
        
        composable(
            route = Screen.AddDevice.route
        ) {
            AddDeviceContent(viewModel, navController, it)
        }
        
        composable(
            route = Screen.Rtk.route,
            enterTransition = { 
                androidx.compose.animation.slideInHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it }
            },
            exitTransition = { 
                androidx.compose.animation.slideOutHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it }
            }
        ) {
            RtkContent(viewModel, navController, it)
        }
        
        composable(
            route = Screen.Device.route,
            enterTransition = { 
                androidx.compose.animation.slideInHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it }
            },
            exitTransition = { 
                androidx.compose.animation.slideOutHorizontally(animationSpec = androidx.compose.animation.core.tween(300)) { it }
            }
        ) {
            DeviceContent(viewModel, navController, it)
        }

        composable(Screen.AudioToText.route) {
            // A missing or non-numeric recordId renders nothing for this destination.
            AudioToTextScreen(it.longArg("recordId") ?: return@composable, viewModel) { navController.popBackStack() }
        }
    }
}

/** Route arguments are Strings (no navArgument types are declared); read from the route's own entry. */
private fun NavBackStackEntry.longArg(name: String) = arguments?.getString(name)?.toLongOrNull()

/**
 * Translates the projects screen's callbacks into routes: project and map routes take the clicked
 * value, while settings, sensors and device scan have fixed routes.
 */
@Composable
private fun ProjectsContent(
    viewModel: MainViewModel,
    navController: NavHostController,
    externalZips: Flow<Uri>,
    onSaveAs: (File) -> Unit
) {
    ProjectsScreen(
        viewModel = viewModel,
        onProjectClick = { navController.navigate(Screen.Management.createRoute(it)) },
        onOpenMap = { navController.navigate(Screen.Map.createRoute(it)) },
        onOpenSettings = { navController.navigate(Screen.Settings.route) },
        onOpenSensors = { navController.navigate(Screen.SensorList.route) },
        onOpenDeviceScan = { navController.navigate(Screen.DeviceScan.route) },
        onSaveAs = onSaveAs,
        externalZips = externalZips
    )
}

@Composable
private fun DeviceScanContent(navController: NavHostController) {
    DeviceScanScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun StationCheckContent(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    // Without a parseable projectId the wrapper returns before composing anything, leaving the
    // destination blank.
    val projectId = entry.longArg("projectId") ?: return
    val projects by viewModel.projects.collectAsState()
    // Until the projects list contains this id, the title falls back to the localized unknown
    // string; opening a station navigates to capture with both ids.
    StationCheckScreen(
        projectId = projectId,
        projectName = projects.find { it.id == projectId }?.name ?: stringResource(R.string.unknown),
        viewModel = viewModel,
        onBack = { navController.popBackStack() },
        onOpenStation = { navController.navigate(Screen.Capture.createRoute(projectId, it)) }
    )
}

@Composable
private fun SettingsContent(viewModel: MainViewModel, navController: NavHostController) {
    SettingsScreen(viewModel, onBack = { navController.popBackStack() })
}

@Composable
private fun MapContent(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    val projectId = entry.longArg("projectId") ?: return
    // Stations are collected from the view model for this project and passed to the map together
    // with the tile source and the nav controller.
    val stations by viewModel.getStations(projectId).collectAsState()
    val tileSourceType by viewModel.tileSourceType.collectAsState()
    MapScreen(stations, tileSourceType, projectId, navController) { navController.popBackStack() }
}

@Composable
private fun SensorListContent(navController: NavHostController) {
    // viewModel() with no argument is scoped to this destination's back stack entry, so the sensor
    // list gets its own view model instead of the shared MainViewModel; the trailing lambda opens
    // the monitor for the chosen sensor.
    SensorListScreen(viewModel(), onBack = { navController.popBackStack() }) {
        navController.navigate(Screen.SensorMonitor.createRoute(it))
    }
}

@Composable
private fun SensorMonitorContent(navController: NavHostController, entry: NavBackStackEntry) {
    // The sensor type travels as an Int, so it is parsed with toIntOrNull rather than longArg; a
    // bad value shows nothing.
    val sensorType = entry.arguments?.getString("sensorType")?.toIntOrNull() ?: return
    SensorMonitorScreen(sensorType, viewModel()) { navController.popBackStack() }
}

@Composable
private fun CaptureContent(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    // Both projectId and stationId must parse; if either is missing, the capture page is not
    // composed.
    CapturePageRoute(entry.longArg("projectId") ?: return, entry.longArg("stationId") ?: return, viewModel, navController)
}

@Composable
private fun AddDeviceContent(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    // The new device is added to the station named in the route; the screen's trailing callback
    // pops back.
    AddDeviceScreen(entry.longArg("stationId") ?: return, viewModel) { navController.popBackStack() }
}

@Composable
private fun RtkContent(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    val projectId = entry.longArg("projectId") ?: return
    val stationId = entry.longArg("stationId") ?: return
    val stations by viewModel.getStations(projectId).collectAsState()
    // Stays blank until the collected stations list contains stationId, for example while the list
    // is still loading or after the station is deleted.
    val station = stations.find { it.id == stationId } ?: return
    RtkScreen(station.name, stationId, viewModel) { navController.popBackStack() }
}

@Composable
private fun DeviceContent(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    // deviceId comes from the route built in the capture screen's device-click callback.
    DeviceScreen(entry.longArg("deviceId") ?: return, viewModel) { navController.popBackStack() }
}

@Composable
private fun CapturePageRoute(
    projectId: Long,
    stationId: Long,
    viewModel: MainViewModel,
    navController: NavHostController
) {
    // 获取当前采集点信息
    val stations by viewModel.getStations(projectId).collectAsState(initial = emptyList())
    // Keyed on both the list and stationId, so the lookup is rebuilt whenever either changes and
    // never shows a station from an older list.
    val currentStation by remember(stations, stationId) {
        derivedStateOf { stations.find { it.id == stationId } }
    }
    
    // Records and all records are collected separately for the same station; all three lists start
    // empty until their flows emit.
    val records by viewModel.getRecords(stationId).collectAsState(initial = emptyList())
    val allRecords by viewModel.getAllRecords(stationId).collectAsState(initial = emptyList())
    
    val devices by viewModel.getDevices(stationId).collectAsState(initial = emptyList())
    
    // The capture screen appears only once the station is found. Renaming goes through the view
    // model with the route's stationId, a device click opens that device, a long press opens
    // add-device for this station, and RTK gets both ids.
    currentStation?.let { station ->
        CaptureScreen(
            stationName = station.name,
            instrumentType = station.instrumentType,
            records = records,
            allRecords = allRecords,
            projectId = projectId,
            stationId = station.id,
            devices = devices,
            onDeviceClick = { deviceId -> navController.navigate(Screen.Device.createRoute(deviceId)) },
            onStartRecording = { },
            onStopRecording = { },
            onLocate = { },
            onDeleteRecord = { },
            onDeleteStation = { },
            onUpdateStationName = { newName -> viewModel.updateStationName(stationId, newName) },
            onNavigateToRtk = { navController.navigate(Screen.Rtk.createRoute(projectId, stationId)) },
            onDeviceLongPress = { navController.navigate(Screen.AddDevice.createRoute(stationId)) },
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
