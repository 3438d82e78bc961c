package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.data.StationTagRow
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.repository.DeviceRepository
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import com.jalvovel.logger.ui.screens.TileSourceType
import com.jalvovel.logger.utils.AliyunASRService
import com.jalvovel.logger.utils.LocationHelper
import com.jalvovel.logger.utils.ProgressManager
import com.jalvovel.logger.utils.ProgressState
import com.jalvovel.logger.utils.ProjectImporter
import com.jalvovel.logger.utils.UserPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application must be a SeismicApp, otherwise constructing this view model throws
     * ClassCastException.
     */
    val app = application as SeismicApp
    internal val projectRepository = ProjectRepository(app.database.projectDao())
    internal val stationRepository = StationRepository(app.database.stationDao(), app)
    internal val recordRepository = RecordRepository(app.database.recordDao())
    private val deviceRepository = DeviceRepository(app.database.deviceDao())

    private val locationHelper = LocationHelper(application)

    // 用户偏好
    private val userPreferences = UserPreferences(application)

    // Aliyun ASR 服务
    private val aliyunASRService = AliyunASRService()

    // 进度管理器 - 用于导入/导出进度显示
    val progressManager = ProgressManager()

    val progressState: StateFlow<ProgressState> = progressManager.progressState

    // 工程导入器
    private val projectImporter =
        ProjectImporter(app, projectRepository, stationRepository, recordRepository, deviceRepository, progressManager)

    fun getProjectImporter(): ProjectImporter = projectImporter

    // 导航目标
    private val _navigationTarget = MutableStateFlow<NavigationTarget>(NavigationTarget.None)
    val navigationTarget: StateFlow<NavigationTarget> = _navigationTarget.asStateFlow()

    fun navigateToAudioToText(recordId: Long) {
        // A StateFlow replays its current value to every new collector, so the target stays
        // pending until clearNavigation resets it to None.
        _navigationTarget.value = NavigationTarget.AudioToText(recordId)
    }
    fun clearNavigation() {
        _navigationTarget.value = NavigationTarget.None
    }

    // Eagerly策略：ViewModel创建时立即开始收集
    val projects: StateFlow<List<Project>> = projectRepository.allProjects
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _currentProjectId = MutableStateFlow<Long?>(null)
    val currentProjectId: StateFlow<Long?> = _currentProjectId

    private val _currentStationId = MutableStateFlow<Long?>(null)
    val currentStationId: StateFlow<Long?> = _currentStationId

    // 按 projectId 缓存 stations StateFlow
    private val stationsFlowCache = mutableMapOf<Long, StateFlow<List<Station>>>()

    /** 获取工程下的台站统计信息（不改变导航状态） */
    suspend fun getProjectStats(projectId: Long): ProjectStats {
        val stations = stationRepository.getAllStationsByProjectOnce(projectId)
        val recordCount = recordRepository.getVisibleRecordCountByProject(projectId)
        return ProjectStats(
            stations.size,
            recordCount,
            stations.filter { it.latitude != 0.0 || it.longitude != 0.0 }
        )
    }

    /**
     * 根据工程 ID 获取按 stationId 索引的台站标签映射表
     * 直接从数据库读取，失败时返回空表
     */
    suspend fun getStationTags(projectId: Long): Map<Long, StationTagRow> {
        return try {
            // If two rows share a stationId, associateBy keeps the last one. Any database
            // exception gives an empty map, so callers cannot tell a failure from a project with
            // no tags.
            app.database.stationDao().getStationTags(projectId).associateBy { it.stationId }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun getStations(projectId: Long): StateFlow<List<Station>> {
        // One cached flow per projectId, so repeated calls share one upstream query. With Lazily
        // it starts on the first subscriber and then runs until viewModelScope ends.
        return stationsFlowCache.getOrPut(projectId) {
            stationRepository.getActiveStations(projectId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
        }
    }

    // 按 stationId 缓存 devices StateFlow
    private val devicesFlowCache = mutableMapOf<Long, StateFlow<List<Device>>>()

    private val _isNavigating = MutableStateFlow(false)
    val isNavigating: StateFlow<Boolean> = _isNavigating.asStateFlow()

    private val recordsFlowCache = mutableMapOf<Long, StateFlow<List<Record>>>()
    private val allRecordsFlowCache = mutableMapOf<Long, StateFlow<List<Record>>>()

    // 无法识别已保存的图源时回退到天地图影像
    private val _tileSourceType = MutableStateFlow(
        try {
            // valueOf throws on a stored name that matches no enum constant.
            TileSourceType.valueOf(userPreferences.getTileSource())
        } catch (e: Exception) {
            TileSourceType.TIANDITU_IMG
        }
    )
    val tileSourceType: StateFlow<TileSourceType> = _tileSourceType.asStateFlow()

    private val _themeMode = MutableStateFlow(userPreferences.getThemeMode())
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _languageCode = MutableStateFlow(userPreferences.getLanguage())
    val languageCode: StateFlow<String> = _languageCode.asStateFlow()

    private val _storageUri = MutableStateFlow(userPreferences.getStorageUri())
    val storageUri: StateFlow<String> = _storageUri.asStateFlow()

    private val _deletedProjects = MutableStateFlow<List<Project>>(emptyList())
    val deletedProjects: StateFlow<List<Project>> = _deletedProjects.asStateFlow()

    fun getDevices(stationId: Long): StateFlow<List<Device>> {
        return devicesFlowCache.getOrPut(stationId) {
            // With Eagerly the query starts as soon as the entry is created, even before anyone
            // collects.
            deviceRepository.getDevices(stationId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        }
    }

    /** 清除指定台站的设备缓存，下次 getDevices 时重新加载 */
    fun refreshDevices(stationId: Long) {
        // This only drops the cache entry, so the next getDevices builds a fresh flow. The removed
        // flow is not cancelled: it was started Eagerly in viewModelScope and keeps collecting
        // until the view model is cleared.
        devicesFlowCache.remove(stationId)
    }

    suspend fun getDeviceById(deviceId: Long): Device? = deviceRepository.getDeviceById(deviceId)

    suspend fun getDevicesOnce(stationId: Long): List<Device> = deviceRepository.getDevicesOnce(stationId)

    fun addDevice(stationId: Long, sn: String, customName: String, model: String,
                  onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
            val device = Device(
                stationId = stationId, sn = sn, customName = customName, model = model
            )
            val id = deviceRepository.addDevice(device)
            Log.d("MainViewModel", "添加设备成功: id=$id, sn=$sn")
            // viewModelScope runs on the main dispatcher, so onDone is called on the main thread.
            onDone(true)
            } catch (e: Exception) {
            Log.e("MainViewModel", "添加设备失败: ${e.message}", e)
            onDone(false)
            }
        }
    }

    /** 更新设备状态，SN 或型号为空时沿用设备原值 */
    fun updateDeviceStatus(deviceId: Long, status: com.jalvovel.logger.gdst.GdstStatus) {
        viewModelScope.launch {
            try {
                // An unknown deviceId is silently ignored and nothing is updated.
                val dev = deviceRepository.getDeviceById(deviceId) ?: return@launch
                deviceRepository.updateDeviceStatus(
                    deviceId,
                    status.sn.ifEmpty { dev.sn },
                    status.model.ifEmpty { dev.model },
                    status.updatedAt,
                    status.toJson()
                )
                // This drops the cached device flow for the station, so the next getDevices call
                // builds a new one.
                refreshDevices(dev.stationId)
            } catch (e: Exception) {
                Log.e("MainViewModel", "更新设备状态失败: ${e.message}", e)
            }
        }
    }

}
