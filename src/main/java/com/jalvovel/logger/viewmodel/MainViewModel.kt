/*
 * Acts as the app-wide ViewModel between the screens and the Room database: project, station,
 * device and record lists are exposed as StateFlows cached per id, preferences such as theme,
 * language, tile source and storage location are mirrored as StateFlows, and writes are launched
 * in viewModelScope with results returned through callbacks. Repositories are rebuilt from
 * app.database on each access. Coordinate CSV import goes parse, preview plan, apply, and writes
 * only in the last step. Project import reads project_info.json, merges into a matching project or
 * creates a uniquely named one, delegates to ProjectImporter, and deletes a project it created
 * when the import fails.
 */
package com.jalvovel.logger.viewmodel

import android.app.Application
import android.location.Location
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.data.StationTagRow
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.navigation.Screen
import com.jalvovel.logger.repository.DeviceRepository
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import com.jalvovel.logger.rtk.RTK_FIX_RTK_FIXED
import com.jalvovel.logger.rtk.rtkFixLabel
import com.jalvovel.logger.ui.screens.TileSourceType
import com.jalvovel.logger.utils.AliyunASRService
import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CoordinateImportPlan
import com.jalvovel.logger.utils.CsvTable
import com.jalvovel.logger.utils.FileManager
import com.jalvovel.logger.utils.LocationHelper
import com.jalvovel.logger.utils.ProgressManager
import com.jalvovel.logger.utils.ProgressState
import com.jalvovel.logger.utils.ProjectImporter
import com.jalvovel.logger.utils.StationNameAlignment
import com.jalvovel.logger.utils.StorageManager
import com.jalvovel.logger.utils.UserPreferences
import java.io.File
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes the Application so that app can be cast to SeismicApp once; every cached StateFlow below
 * is started in viewModelScope and therefore lives until this ViewModel is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws at construction unless the process's Application is a SeismicApp, whose
     * database, directories and contentResolver are used throughout the class.
     */
    val app = application as SeismicApp
    // 仓库随 app.database 取用：恢复备份会关闭并重新打开数据库
    internal val projectRepository: ProjectRepository get() = ProjectRepository(app.database.projectDao())
    /**
     * Each read of these getters creates a new repository around whatever DAO app.database returns
     * at that moment, so a repository kept in a local variable stays bound to the database that
     * was open when it was read. StationRepository is the only one that is also given app.
     */
    internal val stationRepository: StationRepository get() = StationRepository(app.database.stationDao(), app)
    internal val recordRepository: RecordRepository get() = RecordRepository(app.database.recordDao())
    internal val deviceRepository: DeviceRepository get() = DeviceRepository(app.database.deviceDao())

    /**
     * Created once with the application context, so it does not hold any Activity; it is used only
     * by getCurrentLocation.
     */
    private val locationHelper = LocationHelper(application)

    // 用户偏好
    internal val userPreferences = UserPreferences(application)

    // Aliyun ASR 服务
    internal val aliyunASRService = AliyunASRService()

    // 进度管理器 - 用于导入/导出进度显示
    val progressManager = ProgressManager()

    /**
     * The same ProgressManager is passed into every ProjectImporter that the getter below creates,
     * so progress from any import reaches whoever collects progressState, even though the importer
     * object itself is new on each access.
     */
    val progressState: StateFlow<ProgressState> = progressManager.progressState

    // 工程导入器
    val projectImporter: ProjectImporter
        get() = ProjectImporter(app, projectRepository, stationRepository, recordRepository, deviceRepository, progressManager)

    // 导航目标
    private val _navigationTarget = MutableStateFlow<NavigationTarget>(NavigationTarget.None)
    /**
     * Holds a pending navigation request rather than a one-off event: a StateFlow replays its
     * current value to each new collector, so the consumer has to call clearNavigation after
     * acting or a later collector would navigate again.
     */
    val navigationTarget: StateFlow<NavigationTarget> = _navigationTarget.asStateFlow()

    fun navigateToAudioToText(recordId: Long) {
        // Because AudioToText is a data class and StateFlow skips equal values, asking for the
        // same recordId twice without clearing in between emits only once; AudioToText(5) followed
        // by AudioToText(5) reaches collectors a single time.
        _navigationTarget.value = NavigationTarget.AudioToText(recordId)
    }
    fun clearNavigation() {
        _navigationTarget.value = NavigationTarget.None
    }

    // Eagerly策略：ViewModel创建时立即开始收集
    val projects: StateFlow<List<Project>> = projectRepository.allProjects
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Returns the eager projects StateFlow itself, typed as Flow. The projectRepository getter ran
     * once when projects was initialised, so this flow keeps the DAO from that moment, and
     * collectors can see emptyList() before the first database result.
     */
    fun getProjects(): Flow<List<Project>> = projects

    private val _currentProjectId = MutableStateFlow<Long?>(null)
    /**
     * Null until setCurrentProject is called; setCurrentProject and setCurrentStation are the only
     * writers of these two flows in this class.
     */
    val currentProjectId: StateFlow<Long?> = _currentProjectId

    private val _currentStationId = MutableStateFlow<Long?>(null)
    val currentStationId: StateFlow<Long?> = _currentStationId

    // 按 projectId 缓存 stations StateFlow
    private val stationsFlowCache = mutableMapOf<Long, StateFlow<List<Station>>>()

    /** 获取工程下的台站统计信息（不改变导航状态） */
    suspend fun getProjectStats(projectId: Long): ProjectStats {
        // Stations come from getAllStationsByProjectOnce while the count comes from
        // getVisibleRecordCountByProject; a station counts as located when either coordinate is
        // non-zero, so (0.0, 116.4) is located but exactly (0.0, 0.0) is treated as having no
        // position.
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
            // associateBy keeps the last row when two rows share a stationId; any exception thrown
            // while reading turns into an empty map, so callers cannot tell a failed read from a
            // project without tags.
            app.database.stationDao().getStationTags(projectId).associateBy { it.stationId }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun getStations(projectId: Long): StateFlow<List<Station>> {
        // One StateFlow per projectId is created on first request and reused afterwards.
        // SharingStarted.Lazily starts the query at the first collector and then keeps it running
        // until viewModelScope ends, and emptyList() is the value seen before the first database
        // emission.
        return stationsFlowCache.getOrPut(projectId) {
            stationRepository.getActiveStations(projectId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
        }
    }

    // 按 stationId 缓存 devices StateFlow
    private val devicesFlowCache = mutableMapOf<Long, StateFlow<List<Device>>>()

    /**
     * Set true by createAndNavigateToNewStation and navigateToStation for the whole navigation
     * plus a 300 ms delay, and reset in their finally blocks.
     */
    private val _isNavigating = MutableStateFlow(false)
    val isNavigating: StateFlow<Boolean> = _isNavigating.asStateFlow()

    /**
     * Two separate caches keyed by stationId: recordsFlowCache holds the visible-record flows from
     * getRecords, allRecordsFlowCache the unfiltered ones from getAllRecords; refreshRecords
     * clears both entries for a station together.
     */
    private val recordsFlowCache = mutableMapOf<Long, StateFlow<List<Record>>>()
    private val allRecordsFlowCache = mutableMapOf<Long, StateFlow<List<Record>>>()

    // 无法识别已保存的图源时回退到天地图影像
    private val _tileSourceType = MutableStateFlow(
        try {
            // The stored name is read once at construction and matched case-sensitively against
            // the enum constant names.
            TileSourceType.valueOf(userPreferences.getTileSource())
        } catch (e: Exception) {
            TileSourceType.TIANDITU_IMG
        }
    )
    val tileSourceType: StateFlow<TileSourceType> = _tileSourceType.asStateFlow()

    /**
     * Theme, language and storage URI are copied from UserPreferences once at construction;
     * afterwards these flows change only through setThemeMode, setLanguage, setStorageUri and
     * clearStorageUri.
     */
    private val _themeMode = MutableStateFlow(userPreferences.getThemeMode())
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _languageCode = MutableStateFlow(userPreferences.getLanguage())
    val languageCode: StateFlow<String> = _languageCode.asStateFlow()

    private val _storageUri = MutableStateFlow<String?>(userPreferences.getStorageUri())
    val storageUri: StateFlow<String?> = _storageUri.asStateFlow()

    /**
     * Kept internal rather than private so code elsewhere in the module can write it;
     * loadDeletedProjects hands this model to DeletedProjectsCollector while collecting
     * projectRepository.deletedProjects.
     */
    internal val _deletedProjects = MutableStateFlow<List<Project>>(emptyList())
    val deletedProjects: StateFlow<List<Project>> = _deletedProjects.asStateFlow()

    fun getDevices(stationId: Long): StateFlow<List<Device>> {
        // Uses WhileSubscribed() with its defaults: no stop delay, so the query stops the moment
        // the last collector leaves, and no replay expiry, so a returning collector first sees the
        // last list rather than emptyList(). The entry stays cached until refreshDevices removes
        // it.
        return devicesFlowCache.getOrPut(stationId) {
            // The query runs while someone collects, so a list dropped by refreshDevices stops
            // once its screen has moved to the new one.
            deviceRepository.getDevices(stationId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())
        }
    }

    /** 清除指定台站的设备缓存，下次 getDevices 时重新加载 */
    fun refreshDevices(stationId: Long) {
        // This only drops the cache entry, so the next getDevices builds a fresh flow. The removed
        // flow is not cancelled, but its query stops when its last collector leaves.
        devicesFlowCache.remove(stationId)
    }

    suspend fun getDeviceById(deviceId: Long): Device? = deviceRepository.getDeviceById(deviceId)

    suspend fun getDevicesOnce(stationId: Long): List<Device> = deviceRepository.getDevicesOnce(stationId)

    fun addDevice(stationId: Long, sn: String, customName: String, model: String,
                  onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // saveNewDevice takes sn and onDone before stationId, unlike this method's own
            // parameter order, so reordering either signature needs care here.
            saveNewDevice(sn, onDone, stationId, customName, model)
        }
    }

    /** 更新设备状态，SN 或型号为空时沿用设备原值 */
    fun updateDeviceStatus(deviceId: Long, status: com.jalvovel.logger.gdst.GdstStatus) {
        viewModelScope.launch {
            try {
                // A deviceId with no row ends the coroutine quietly, without writing or logging.
                val dev = deviceRepository.getDeviceById(deviceId) ?: return@launch
                // An empty sn or model in the status keeps the stored value: status.sn "" with
                // stored "AB12" writes "AB12", while a status.model "X7" replaces the stored
                // model.
                deviceRepository.updateDeviceStatus(
                    deviceId,
                    status.sn.ifEmpty { dev.sn },
                    status.model.ifEmpty { dev.model },
                    status.updatedAt,
                    status.toJson()
                )
                // Dropping the cached list makes the next getDevices call build a fresh flow;
                // errors anywhere above are only logged, so the screen gets no failure signal.
                refreshDevices(dev.stationId)
            } catch (e: Exception) {
                Log.e("MainViewModel", "更新设备状态失败: ${e.message}", e)
            }
        }
    }

    fun deleteDevice(deviceId: Long) {
        viewModelScope.launch {
            // The device is loaded first because its stationId is needed to drop that station's
            // cached device list after the delete; an unknown deviceId does nothing.
            val device = deviceRepository.getDeviceById(deviceId) ?: return@launch
            deviceRepository.deleteDevice(device)
            refreshDevices(device.stationId)
        }
    }

    fun renameDevice(deviceId: Long, newName: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            val device = deviceRepository.getDeviceById(deviceId) ?: return@launch
            // Leading and trailing spaces are removed before both the duplicate check and the
            // write, and a name that is empty after trimming is rejected: "  A1 " is stored as
            // "A1", "   " changes nothing.
            val normalizedName = newName.trim()
            if (normalizedName.isEmpty()) return@launch

            // Another device of the same station already uses this name
            val duplicate = deviceRepository.findByName(device.stationId, normalizedName)
            // findByName is scoped to the device's own station, so the same name may exist at
            // another station. A match on the device itself is allowed, so renaming device 9 to
            // its current name still writes and calls onDone, while a match on device 7 aborts
            // without calling onDone.
            if (duplicate != null && duplicate.id != deviceId) return@launch

            deviceRepository.updateDeviceName(deviceId, normalizedName)
            refreshDevices(device.stationId)
            // onDone runs only after a successful write; every early return skips it, so a caller
            // waiting on onDone hears nothing on rejection.
            onDone()
        }
    }

    fun saveDeviceSnapshot(
        stationId: Long,
        device: Device,
        status: GdstStatus,
        onDone: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The task receives this model and the caller's onDone; the device cache for stationId
            // is dropped after run returns normally.
            SaveDeviceSnapshotTask(onDone, this@MainViewModel, stationId, device, status).run()
            refreshDevices(stationId)
        }
    }

    suspend fun createDeviceSnapshotRecord(stationId: Long, device: Device, status: GdstStatus): Long? {
        // Builds a DEVICE_STATUS record without coordinates or file, stamped with the current
        // time, whose text is the formatted status and whose meta is status.toMetaJson for this
        // device; returns the new record id, or null after logging if anything throws.
        return try {
            val meta = status.toMetaJson(device.id, device.name)
            val record = Record(
                stationId = stationId,
                type = "DEVICE_STATUS",
                timestamp = System.currentTimeMillis(),
                filePath = null,
                textNote = status.formatStatus(),
                latitude = null,
                longitude = null,
                meta = meta
            )
            recordRepository.insertRecord(record)
        } catch (e: Exception) {
            Log.e("MainViewModel", "保存设备状态快照失败: ${e.message}", e)
            null
        }
    }


    suspend fun getDeviceSnapshotRecord(recordId: Long): Record? {
        return try {
            // CancellationException is rethrown so cancelling the calling coroutine still
            // propagates; any other failure is logged as a warning and reported as a missing
            // record.
            recordRepository.getRecordById(recordId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "读取快照记录失败: ${e.message}")
            null
        }
    }

    suspend fun getProjectStationSns(projectId: Long): Map<Long, List<String>> {
        // Groups device SN rows by station and normalises each SN by trimming and upper-casing,
        // dropping blanks and duplicates: rows " ab12", "AB12" and "" for station 3 give 3 →
        // [AB12]. A station whose rows are all blank maps to an empty list, and a station with no
        // rows has no key.
        val rows = app.database.stationDao().getProjectDeviceSns(projectId)
        return rows
            .groupBy { row -> row.stationId }
            .mapValues { (_, stationRows) ->
                stationRows
                    .map { row -> row.sn.trim().uppercase() }
                    .filter { it.isNotEmpty() }
                    .distinct()
            }
    }

    suspend fun parseCoordinateCsv(fileName: String, bytes: ByteArray): CsvTable = withContext(Dispatchers.IO) {
        // The parsing runs on the IO dispatcher; a file that gives no table fails like a read error.
        parseCoordinateCsvBytes(bytes, fileName) ?: throw IllegalArgumentException()
    }

    /**
     * 生成坐标导入预览（不写入数据库）。
     */
    suspend fun buildCoordinateImportPlan(
        projectId: Long,
        table: CsvTable,
        stationCol: Int,
        latCol: Int,
        lonCol: Int,
        type: String,
        looseMatch: Boolean,
    ): CoordinateImportPlan = withContext(Dispatchers.IO) {
        // Stations are reduced to (id, name) pairs for CoordinateCsvImporter.buildPlan to match
        // CSV rows against; the current time is taken once here and passed in, and looseMatch is
        // forwarded unchanged.
        val stations = app.database.stationDao()
            .getStationsOnce(projectId)
            .map { it.id to it.name }
        CoordinateCsvImporter.buildPlan(
            table,
            type,
            stations,
            stationCol,
            latCol,
            lonCol,
            System.currentTimeMillis(),
            looseMatch,
        )
    }

    /**
     * 单点定位：按选中的 CSV 行生成待写入的坐标记录（不落库）。
     */
    suspend fun buildSingleCoordinateRecord(
        stationId: Long,
        table: CsvTable,
        rowIndex: Int,
        latCol: Int,
        lonCol: Int,
        type: String,
    ): Record? = withContext(Dispatchers.IO) {
        // Only builds the Record on the IO dispatcher; nothing is inserted until
        // applySingleCoordinateRecord is called with it.
        buildCoordinateRecordFromRow(table, rowIndex, stationId, latCol, lonCol, type)
    }

    /**
     * 单点定位：落库一条坐标记录，返回新插入的 id。
     */
    suspend fun applySingleCoordinateRecord(record: Record): Long =
        withContext(Dispatchers.IO) {
            // The insert goes straight to the DAO rather than through recordRepository, and its
            // row id is what this method returns; the station coordinate is updated only when both
            // latitude and longitude are set, so a record missing either leaves the station
            // untouched.
            app.database.recordDao().insertRecord(record).also {
                // The station takes the coordinate too, as a GPS or RTK save does.
                if (record.latitude != null && record.longitude != null) {
                    stationRepository.updateStationCoordinates(record.stationId, record.latitude, record.longitude)
                }
            }
        }

    /**
     * 应用坐标导入计划。
     */
    suspend fun applyCoordinateImport(plan: CoordinateImportPlan): Int =
        withContext(Dispatchers.IO) {
            // Writing happens only here, on the IO dispatcher; the Int comes straight from
            // insertCoordinateImportRecords.
            insertCoordinateImportRecords(plan)
        }

    /** 构建“修复台站名称”预览数据。 */
    suspend fun previewStationNameAlignment(projectId: Long): List<StationRenameItem> {
        val allStations = app.database.stationDao()
            .getStationsOnce(projectId)
            .map { it.id to it.name }
        // Names are read with getStationsOnce and handed to StationNameAlignment.compute as (id,
        // name) pairs; this preview writes nothing.
        return StationNameAlignment.compute(allStations)
            .map { StationRenameItem(it.id, it.oldName, it.newName, it.conflict) }
    }

    /** 应用“修复台站名称”（跳过冲突项与未变化项），返回更新数量。 */
    suspend fun applyStationNameAlignment(items: List<StationRenameItem>): Int {
        val updates = items
            .filter { !it.conflict && it.oldName != it.newName }
            .map { it.id to it.newName }
        if (updates.isEmpty()) return 0
        return app.database.stationDao().applyStationNameAlignment(updates)
    }

    /**
     * 完成查台后：在当前台站下写入一条"设备状态快照"记录（类型 = DEVICE_STATUS）。
     * 写入失败时记录日志并返回 null。
     */
    suspend fun createStationCheckSnapshotRecord(
        stationId: Long,
        deviceId: Long,
        deviceName: String?,
        status: GdstStatus,
        foundAt: Long,
        startedAt: Long,
    ): Long? {
        return try {
            // The meta string from toMetaJson is parsed back into a JSONObject so checkAt and
            // startedAt can be added; a parse failure falls into the catch like a failed insert
            // and yields null.
            val meta = JSONObject(
                status.toMetaJson(deviceId, deviceName)
            ).apply {
                put("checkAt", foundAt)
                put("startedAt", startedAt)
            }
            // Unlike createDeviceSnapshotRecord, the record is stamped with foundAt rather than
            // the current time, so its timestamp equals the checkAt value stored in meta.
            recordRepository.insertRecord(
                Record(
                    stationId = stationId,
                    type = "DEVICE_STATUS",
                    timestamp = foundAt,
                    filePath = null,
                    textNote = status.formatStatus(),
                    latitude = null,
                    longitude = null,
                    meta = meta.toString()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "完成查台写入快照失败: ${e.message}", e)
            null
        }
    }

    // ==================== 查台模式 ====================

    /**
     * 获取查台台站列表（一次性查询，排序后返回，附带对应设备）
     */
    suspend fun getDeviceCheckStations(projectId: Long): List<DeviceCheckStation> {
        val result = mutableListOf<DeviceCheckStation>()
        try {
            // For each station this makes three queries (devices, record count, latest timestamp),
            // so cost grows linearly with the number of stations. If any query throws, the
            // stations already processed are kept and the rest are missing from the result.
            val recordDao = app.database.recordDao()
            val stations = stationRepository.getStationsOnce(projectId)
            for (station in stations) {
                // Only devices with a serial number, normalized to trimmed upper case
                val devices = deviceRepository.getDevicesOnce(station.id)
                    .filter { it.sn.isNotBlank() }
                    .map { d -> DeviceCheckDevice(deviceId = d.id, deviceName = d.name, sn = d.sn.trim().uppercase(Locale.US)) }
                // The first remaining device fills the single-device fields; a station with no SN
                // device gets sn "", deviceId 0 and deviceName "". Devices " x1" and "X1" both
                // stay in devices as X1, while sns collapses them to [X1].
                val first = devices.firstOrNull()
                val totalCount = recordDao.getTotalRecordCount(station.id)
                val latestTimestamp = recordDao.getLatestRecordTimestamp(station.id)
                result.add(DeviceCheckStation(
                    stationId = station.id,
                    name = station.name,
                    sn = first?.sn ?: "",
                    sortOrder = station.sortOrder,
                    deviceId = first?.deviceId ?: 0L,
                    deviceName = first?.deviceName ?: "",
                    sns = devices.map { it.sn }.distinct(),
                    devices = devices,
                    instrumentType = station.instrumentType,
                    latitude = station.latitude,
                    longitude = station.longitude,
                    createdAt = station.createdAt,
                    projectId = station.projectId,
                    recordCount = totalCount,
                    lastRecordTime = latestTimestamp
                ))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "查台模式读取台站失败: ${e.message}", e)
        }
        // sortedBy is stable, so stations with equal sortOrder keep the order getStationsOnce
        // returned them in.
        return result.sortedBy { it.sortOrder }
    }

    suspend fun getStationRecordStats(stationIds: List<Long>): Map<Long, Pair<Int, Long?>> {
        return try {
            val recordDao = app.database.recordDao()
            // Maps each station id to (total record count, latest record timestamp or null when it
            // has none); duplicate ids collapse to one key. A single failure discards every entry
            // and returns an empty map.
            stationIds.associateWith { stationId ->
                val count = recordDao.getTotalRecordCount(stationId)
                val latestTime = recordDao.getLatestRecordTimestamp(stationId)
                Pair(count, latestTime)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "查台统计刷新失败: ${e.message}")
            emptyMap()
        }
    }

    suspend fun getStationCheckChanges(projectId: Long, since: Long): Map<Long, List<com.jalvovel.logger.data.Record>> {
        val result = mutableMapOf<Long, List<com.jalvovel.logger.data.Record>>()
        try {
            val recordDao = app.database.recordDao()
            val stations = stationRepository.getStationsOnce(projectId)
            for (station in stations) {
                // All records of every station are loaded and filtered in memory; the bound is
                // inclusive, so a record stamped exactly at since counts, and stations without
                // such records get no key. A failure keeps what was collected before it.
                val records = recordDao.getAllRecordsByStationOnce(station.id)
                val changed = records.filter { it.timestamp >= since }
                if (changed.isNotEmpty()) {
                    result[station.id] = changed
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "查台变更统计失败: ${e.message}", e)
        }
        return result
    }

    /** 获取台站的可见记录列表 */
    fun getRecords(stationId: Long): StateFlow<List<com.jalvovel.logger.data.Record>> {
        return recordsFlowCache.getOrPut(stationId) {
            // SharingStarted.Eagerly starts the query immediately and keeps it running for the
            // ViewModel's lifetime; refreshRecords removes the entry from the cache but does not
            // stop a flow that was already started.
            recordRepository.getVisibleRecords(stationId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        }
    }

    /** 获取台站的全部记录列表 */
    fun getAllRecords(stationId: Long): StateFlow<List<com.jalvovel.logger.data.Record>> {
        // Same as getRecords but over getAllRecords and cached separately, so one station can have
        // two live queries at once.
        return allRecordsFlowCache.getOrPut(stationId) {
            recordRepository.getAllRecords(stationId)
                .distinctUntilChanged()
                .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        }
    }

    /** 清除指定台站的记录列表缓存 */
    fun refreshRecords(stationId: Long) {
        // Only drops the cache entries, so the next getRecords or getAllRecords call builds new
        // flows; flows already handed out keep emitting to their collectors.
        recordsFlowCache.remove(stationId)
        allRecordsFlowCache.remove(stationId)
        android.util.Log.d("MainViewModel", "已刷新台站 $stationId 的记录列表")
    }

    /**
     * No validation is done; setting the same id again emits nothing because StateFlow skips equal
     * values.
     */
    fun setCurrentProject(projectId: Long) {
        _currentProjectId.value = projectId
    }

    fun setCurrentStation(stationId: Long) {
        _currentStationId.value = stationId
    }

    /**
     * Builds projectName-yyyyMMdd-HHmmss-NNNN, where the time uses the device's default locale and
     * NNNN is four random digits, for example Survey-<date>-<time>-0427; the digits separate names
     * made in the same second, and generateUniqueStationName still de-duplicates the result.
     */
    private fun generateDefaultStationName(projectName: String): String {
        val sdf = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.getDefault())
        val timestamp = sdf.format(java.util.Date())
        val random = (1..4).map { ('0'..'9').random() }.joinToString("")
        return "$projectName-$timestamp-$random"
    }

    // ========== 项目操作 ==========
    /**
     * 创建新项目
     * @param name 项目名称
     * @param description 项目描述
     *
     * 业务说明：
     * - 创建时使用全局用户名作为 creator，未设置时使用设备型号（如 "Xiaomi PHK110"）
     */
    fun createProject(name: String, description: String?) {
        viewModelScope.launch {
            // The creator is resolved when the coroutine runs: the global user name if set,
            // otherwise manufacturer and model. The name is not checked against existing projects
            // here, unlike importProject, which appends (2), (3) and so on when needed.
            val creator = getGlobalCreator() ?: getDeviceModel()
            projectRepository.insertProject(
                Project(
                    name = name,
                    description = description,
                    creator = creator
                    // createdAt 和 updatedAt 会使用默认值
                )
            )
        }
    }

    // 获取设备型号名称（如 "Xiaomi PHK110"）
    private fun getDeviceModel(): String {
        // trim only affects the ends, so an empty manufacturer or model leaves no leading or
        // trailing space.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    // 获取全局用户名
    fun getGlobalCreator(): String? = userPreferences.getCreator()

    fun getAvatarPath(): String? = userPreferences.getAvatarPath()

    suspend fun getLastRecordTimes(stationIds: List<Long>): Map<Long, Long> {
        // One latest-timestamp query per station; stations without records are left out of the map
        // rather than mapped to null, so ids [1, 2] where only station 1 has records give a map
        // with the single key 1.
        return stationIds.mapNotNull { id ->
            recordRepository.getLatestRecordTimestamp(id)?.let { id to it }
        }.toMap()
    }

    // 设置测站仪器类型
    fun setStationInstrumentType(stationId: Long, instrumentType: String) {
        viewModelScope.launch {
            stationRepository.updateInstrumentType(stationId, instrumentType)
        }
    }

    fun saveAvatarPath(path: String) {
        userPreferences.setAvatarPath(path)
    }

    /**
     * Each of these setters persists to UserPreferences before updating its flow, so code reacting
     * to the flow and reading the preference sees the new value.
     */
    fun setTileSourceType(type: TileSourceType) {
        userPreferences.setTileSource(type.name)
        _tileSourceType.value = type
    }

    fun setThemeMode(mode: String) {
        userPreferences.setThemeMode(mode)
        _themeMode.value = mode
    }

    fun setLanguage(langCode: String) {
        userPreferences.setLanguage(langCode)
        _languageCode.value = langCode
    }

    /**
     * Read from preferences on every access and not backed by a flow, so Compose will not
     * recompose when it changes; storageUri is the observable counterpart.
     */
    val storageConfigured: Boolean
        get() = userPreferences.isStorageConfigured()

    fun setStorageUri(uri: Uri) {
        StorageManager.saveStorageUri(getApplication(), uri)
        val resolvedDir = StorageManager.getBaseDir(getApplication())
        // StorageManager stores the URI first and then tries to resolve it to a directory; if that
        // fails the stored choice is cleared so the app returns to default storage, and the flow
        // is set to null rather than the unusable URI.
        if (resolvedDir == null) {
            Log.w(TAG, "所选存储目录不可用，已回退默认存储: $uri")
            StorageManager.clearStorage(getApplication())
            _storageUri.value = null
        } else {
            Log.d(TAG, "存储目录已切换: ${resolvedDir.absolutePath}")
            // The flow carries the URI string, not the resolved directory path that is logged
            // above.
            _storageUri.value = uri.toString()
        }
    }

    fun clearStorageUri() {
        StorageManager.clearStorage(getApplication())
        _storageUri.value = null
    }

    // 设置全局用户名（新项目默认使用）
    fun setGlobalCreator(creator: String) {
        viewModelScope.launch {
            // Only projects created or imported afterwards read this value through
            // getGlobalCreator; existing projects change only through updateProjectCreator.
            userPreferences.setCreator(creator)
            Log.d(TAG, "全局用户名已设置: $creator")
            // 新创建的项目会使用此用户名
            Log.d(TAG, "全局用户名已保存，新项目将使用此用户名")
        }
    }

    // 修改项目 creator（用于已存在的项目）
    fun updateProjectCreator(projectId: Long, creator: String) {
        viewModelScope.launch {
            projectRepository.updateCreator(projectId, creator)
            Log.d(TAG, "项目创建者已更新: $creator")
        }
    }

    // 修改项目名称和描述
    fun renameProject(projectId: Long, newName: String, newDescription: String?) {
        viewModelScope.launch {
            try {
                // An unknown projectId ends quietly; copy keeps every other field and only name,
                // description and updatedAt change. The new name is not checked for duplicates,
                // and errors are only logged.
                val project = projectRepository.getProjectById(projectId) ?: return@launch
                val updated = project.copy(
                    name = newName,
                    description = newDescription,
                    updatedAt = System.currentTimeMillis()
                )
                projectRepository.updateProject(updated)
                Log.d(TAG, "项目重命名成功: $newName")
            } catch (e: Exception) {
                Log.e(TAG, "项目重命名失败", e)
            }
        }
    }

    fun createStation(projectId: Long, name: String) {
        viewModelScope.launch {
            // The requested name is passed through generateUniqueStationName for this project
            // before the insert; failures are not caught here.
            val stationName = stationRepository.generateUniqueStationName(projectId, name)
            stationRepository.insertStation(
                Station(
                    projectId = projectId,
                    name = stationName
                )
            )
        }
    }

    // ========== GPS 定位 ==========

    suspend fun getCurrentLocation(): Location? {
        return locationHelper.getCurrentLocation()
    }

    // 两点间球面距离（米）
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine formula on a sphere of mean radius 6,371 km with inputs in degrees; two points
        // 0.001° apart in latitude give r × 0.001 × π/180 ≈ 111.2 m.
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * asin(sqrt(a))
    }

    // 已有定位信息：优先 RTK 记录，其次 GPS 记录，最后台站坐标
    private suspend fun existingLocationInfo(
        stationId: Long,
        rtkRecord: Record?,
        gpsRecord: Record?,
        station: Station?
    ): ExistingLocationInfo? {
        // An RTK record wins even when a GPS record or station coordinate also exists; if it lacks
        // either coordinate the whole result is null, with no fallback to the GPS record or the
        // station.
        if (rtkRecord != null) {
            val lat = rtkRecord.latitude ?: return null
            val lon = rtkRecord.longitude ?: return null
            var std = ""
            // Without a fixType in meta the label defaults to the RTK fixed label. STD is shown
            // only when meta has stdH, formatted to three decimals in Locale.US so the separator
            // is a dot: stdH 0.0124 gives "<label> · STD±0.012m"; otherwise the text is just
            // "RTK".
            var fixLabel = rtkFixLabel(RTK_FIX_RTK_FIXED)
            try {
                val meta = JSONObject(rtkRecord.meta ?: "{}")
                if (meta.has("fixType")) fixLabel = rtkFixLabel(meta.getString("fixType"))
                if (meta.has("stdH")) {
                    std = String.format(Locale.US, "%.3f", meta.getDouble("stdH"))
                }
            } catch (e: Exception) {
                // 元数据无法解析时不显示 STD
            }
            // The final true is passed only for RTK; the GPS and station branches use the
            // constructor's default for that parameter.
            return ExistingLocationInfo(
                "RTK 定位",
                lat,
                lon,
                if (std.isNotEmpty()) "$fixLabel · STD±${std}m" else "RTK",
                rtkRecord.timestamp,
                true
            )
        }
        if (gpsRecord != null) {
            val lat = gpsRecord.latitude ?: return null
            val lon = gpsRecord.longitude ?: return null
            // Accuracy is recovered from the GPS note text: a note containing 精度3.5米 yields
            // "±3.5m"; with no match, or no note, the text says accuracy is unknown.
            val match = Regex("精度([0-9.]+)米").find(gpsRecord.textNote ?: "")
            val accuracyText = match?.let { "±${it.groupValues[1]}m" } ?: "精度未知"
            return ExistingLocationInfo("GPS 定位", lat, lon, accuracyText, gpsRecord.timestamp)
        }
        // Falls back to the station's own coordinate, treating exactly (0.0, 0.0) as unset, with
        // createdAt as its time and unknown accuracy.
        if (station != null && (station.latitude != 0.0 || station.longitude != 0.0)) {
            return ExistingLocationInfo(
                "台站坐标",
                station.latitude,
                station.longitude,
                "精度未知",
                station.createdAt
            )
        }
        return null
    }

    fun prepareGpsSave(stationId: Long, onReady: (GpsSaveRequest?) -> Unit) {
        viewModelScope.launch {
            // A failed fix calls onReady(null) before any database read; nothing is written in
            // this step, only a request for commitGpsSave is assembled.
            val location = getCurrentLocation()
            if (location == null) {
                onReady(null)
                return@launch
            }

            val station = stationRepository.getStationById(stationId)
            val existingLocation = recordRepository.getLocationRecordByStation(stationId)
            val existingRtk = recordRepository.getRtkLocationRecordByStation(stationId)
            val existingInfo = existingLocationInfo(stationId, existingRtk, existingLocation, station)

            // 距离计算
            val dist = existingInfo?.let {
                // Distance in metres from the existing position to the new fix; null when there is
                // no existing position, as for a station with no location records and a (0.0, 0.0)
                // coordinate.
                haversineMeters(it.lat, it.lon, location.latitude, location.longitude)
            }

            onReady(
                GpsSaveRequest(
                    stationId = stationId,
                    lat = location.latitude,
                    lon = location.longitude,
                    accuracy = location.accuracy.toDouble(),
                    existing = existingInfo,
                    distanceMeters = dist
                )
            )
        }
    }

    fun commitGpsSave(req: GpsSaveRequest) {
        viewModelScope.launch {
            // All persistence for a confirmed GPS request is in commitGpsSaveTask; this only
            // launches it, with no result callback.
            commitGpsSaveTask(req)
        }
    }

    // ========== RTK 定位 ==========

    /**
     * 为 RTK 采样点准备保存请求，附带已有定位信息及与其的距离。
     */
    fun prepareRtkSave(
        stationId: Long,
        lat: Double,
        lon: Double,
        altitude: Double,
        stdH: Double,
        stdV: Double,
        fixType: String,
        hAccuracy: Double,
        vAccuracy: Double,
        satellites: Int,
        diffAge: Double,
        deviceName: String,
        sampleCount: Int,
        utcPoint: String,
        utcTime: String,
        onReady: (RtkSaveRequest) -> Unit
    ) {
        viewModelScope.launch {
            // Same lookup and distance as prepareGpsSave, but the position is the RTK solution
            // passed in, so there is no location request and onReady's parameter is non-null.
            val station = stationRepository.getStationById(stationId)
            val existingLocation = recordRepository.getLocationRecordByStation(stationId)
            val existingRtk = recordRepository.getRtkLocationRecordByStation(stationId)
            val existingInfo = existingLocationInfo(stationId, existingRtk, existingLocation, station)

            // 距离计算
            val dist = existingInfo?.let {
                haversineMeters(it.lat, it.lon, lat, lon)
            }

            onReady(
                RtkSaveRequest(
                    stationId = stationId,
                    lat = lat,
                    lon = lon,
                    altitude = altitude,
                    stdH = stdH,
                    stdV = stdV,
                    fixType = fixType,
                    hAccuracy = hAccuracy,
                    vAccuracy = vAccuracy,
                    satellites = satellites,
                    diffAge = diffAge,
                    deviceName = deviceName,
                    sampleCount = sampleCount,
                    utcPoint = utcPoint,
                    utcTime = utcTime,
                    existing = existingInfo,
                    distanceMeters = dist
                )
            )
        }
    }
    // 异步获取GPS并打印（调试用）
    fun getCurrentLocationAsync() {
        viewModelScope.launch {
            // Diagnostic only: the fix is logged and then discarded.
            val location = getCurrentLocation()
            android.util.Log.d("MainViewModel", "异步获取到的 GPS: $location")
        }
    }
    
    // 添加记录
    fun addRecord(record: Record) {
        viewModelScope.launch {
            // Fire-and-forget insert: the new id is only logged, so a caller that needs it has to
            // use a suspend path that returns it.
            val recordId = recordRepository.insertRecord(record)
            android.util.Log.d("MainViewModel", "记录插入成功，生成ID: $recordId")
        }
    }

    /**
     * 获取测站的仪器类型
     */
    private suspend fun getStationInstrumentType(stationId: Long): String? {
        // Null both for an unknown station and for a station without an instrument type.
        return stationRepository.getStationById(stationId)?.instrumentType
    }
    
    /**
     * 创建测站并返回 ID
     */
    suspend fun createStationAndGetId(projectId: Long, customName: String?): Long {
        // Unlike createAndNavigateToNewStation, a blank customName is passed on unchanged (null as ""),
        // and no instrument type is stored.
        val stationName = stationRepository.generateUniqueStationName(projectId, customName.orEmpty())
        val station = Station(projectId = projectId, name = stationName)
        // Returns the new row id from insertStation, so callers get the id without waiting on a
        // station list flow.
        return stationRepository.insertStation(station)
    }
    
    // 创建新测站并导航到拍摄页面
    fun createAndNavigateToNewStation(
        projectId: Long,
        projectName: String,
        customName: String? = null,
        instrumentType: String? = null,
        navController: NavHostController
    ) {
        // isNavigating is set before any work and reset in finally, so it returns to false whether
        // the insert or the navigation throws or the coroutine is cancelled.
        viewModelScope.launch {
            // 标记为导航中
            _isNavigating.value = true
            
            try {
                // 生成测站名称（自定义名称为空白时使用默认名称）
                val baseName = customName?.takeIf { it.isNotBlank() } 
                    ?: generateDefaultStationName(projectName)
                // A blank or null customName is replaced by generateDefaultStationName before
                // de-duplication, and the instrument type is stored with the station, unlike
                // createStationAndGetId.
                val stationName = stationRepository.generateUniqueStationName(projectId, baseName)
                val station = Station(
                    projectId = projectId, 
                    name = stationName,
                    instrumentType = instrumentType  // 保存仪器类型
                )
                val newStationId = stationRepository.insertStation(station)
                
                // 导航到拍摄页面
                navController.navigate(Screen.Capture.createRoute(projectId, newStationId)) {
                    // popUpTo the project's management route with saveState removes the
                    // destinations above it and saves their state, so Back from the capture screen
                    // goes to management; navigate is called from viewModelScope, which runs on
                    // the main dispatcher.
                    popUpTo(Screen.Management.createRoute(projectId)) { 
                        saveState = true 
                    }
                }
                
                // 延迟重置导航状态
                kotlinx.coroutines.delay(300)
            } finally {
                // The 300 ms delay just before this finally keeps isNavigating true for a moment
                // after navigate has returned.
                _isNavigating.value = false
            }
        }
    }
    
    // 导航到现有测站
    fun navigateToStation(
        projectId: Long,
        targetStationId: Long,
        navController: NavHostController
    ) {
        viewModelScope.launch {
            // 标记为导航中
            _isNavigating.value = true
            
            try {
                // 导航到拍摄页面
                navController.navigate(Screen.Capture.createRoute(projectId, targetStationId)) {
                    // Same back-stack handling as createAndNavigateToNewStation, for a station
                    // that already exists, with no database access.
                    popUpTo(Screen.Management.createRoute(projectId)) { 
                        saveState = true 
                    }
                }
                
                // 延迟重置导航状态
                kotlinx.coroutines.delay(300)
            } finally {
                _isNavigating.value = false
            }
        }
    }

    // 拍照
    fun takePhoto(stationId: Long, projectId: Long, stationName: String, photoFile: java.io.File) {
        viewModelScope.launch {
            // The instrument type is read only for the log line; TakePhotoTask receives just the
            // station id, the file and this model.
            val instrumentType = getStationInstrumentType(stationId)
            Log.d("MainViewModel", "拍照: ${photoFile.name}, 仪器类型: $instrumentType")
            TakePhotoTask(stationId, photoFile, this@MainViewModel).run()
        }
    }
    /**
     * 更新台站名称（同一项目内自动生成不重复的名称）
     */
    fun updateStationName(stationId: Long, newName: String) {
        viewModelScope.launch {
            val station = stationRepository.getStationById(stationId) ?: return@launch
            // The station is loaded to find its project, and its own id is passed along to
            // generateUniqueStationName; renameStation, by contrast, writes the name as given.
            val uniqueName = stationRepository.generateUniqueStationName(station.projectId, newName, stationId)
            stationRepository.updateStationName(stationId, uniqueName)
            Log.d("MainViewModel", "台站名称已更新: $uniqueName")
        }
    }

    fun permanentlyDeleteStation(stationId: Long) {
        viewModelScope.launch {
            try {
                // Failures are only logged, so the caller gets no signal either way. Records go
                // first: their RESTRICT key blocks the station row; then files, then the row.
                recordRepository.deleteRecordsByStation(stationId)
                stationRepository.permanentlyDeleteStation(stationId)
                Log.d("MainViewModel", "台站已永久删除: ID=$stationId")
            } catch (e: Exception) {
                Log.e("MainViewModel", "台站删除失败", e)
            }
        }
    }

    @Deprecated(
        message = "使用 permanentlyDeleteStation 代替",
        replaceWith = ReplaceWith("permanentlyDeleteStation(stationId)")
    )
    fun deleteStationToRecycleBin(stationId: Long) {
        // Kept for older callers; forwards straight to permanent deletion.
        permanentlyDeleteStation(stationId)
    }

    @Deprecated(message = "回收站功能已移除")
    fun restoreStation(stationId: Long) {
        Log.w("MainViewModel", "restoreStation已废弃，回收站功能已移除")
    }

    @Deprecated(message = "回收站功能已移除")
    fun getDeletedStations(projectId: Long): StateFlow<List<Station>> {
        // Returns a new empty flow on every call; nothing ever updates it.
        return MutableStateFlow<List<Station>>(emptyList())
    }

    @Deprecated(
        message = "使用 batchPermanentlyDeleteStations 代替",
        replaceWith = ReplaceWith("batchPermanentlyDeleteStations(stationIds)")
    )
    fun batchDeleteStations(stationIds: List<Long>) {
        batchPermanentlyDeleteStations(stationIds)
    }

    fun renameStation(stationId: Long, newName: String) {
        viewModelScope.launch {
            // Writes newName unchanged, with no trimming or project-wide de-duplication.
            stationRepository.updateStationName(stationId, newName)
        }
    }

    fun batchPermanentlyDeleteStations(stationIds: List<Long>) {
        viewModelScope.launch {
            // Each station's records are deleted before the batch station delete, the same order
            // as permanentlyDeleteStation; there is no catch, so an exception ends the coroutine
            // after the records deleted so far, before any station row is removed.
            stationIds.forEach { recordRepository.deleteRecordsByStation(it) }
            stationRepository.batchPermanentlyDeleteStations(stationIds)
            Log.d("MainViewModel", "批量删除台站完成: ${stationIds.size}个")
        }
    }

    fun batchCreateStations(
        projectId: Long,
        prefix: String,
        startNum: Int,
        endNum: Int,
        step: Int,
        instrumentType: String? = null
    ) {
        viewModelScope.launch {
            // Numbering from startNum to endNum by step, and how prefix forms the names, are
            // handled entirely by the repository.
            stationRepository.batchCreateStations(projectId, prefix, startNum, endNum, step, instrumentType)
        }
    }

    /**
     * 录制视频
     * @param stationId 测点ID
     * @param projectId 项目ID
     * @param videoFile 视频文件
     */
    fun recordVideo(stationId: Long, projectId: Long, videoFile: File) {
        viewModelScope.launch {
            try {
                // 验证文件存在性和大小
                if (!videoFile.exists() || videoFile.length() == 0L) {
                    Log.e("MainViewModel", "Video file not found or empty: ${videoFile.absolutePath}")
                    return@launch
                }

                // A missing or zero-byte file is logged and produces no record; otherwise
                // RecordVideoTask does the insert, and any exception from it is logged rather than
                // rethrown.
                RecordVideoTask(stationId, videoFile, this@MainViewModel).run()

                Log.d("MainViewModel", "Video record added: ${videoFile.name}, size: ${videoFile.length()} bytes")
            } catch (e: Exception) {
                Log.e("MainViewModel", "Failed to save video record", e)
            }
        }
    }

    /**
     * 录制音频
     * @param stationId 测点ID
     * @param projectId 项目ID
     * @param audioFile 音频文件
     */
    fun recordAudio(stationId: Long, projectId: Long, audioFile: java.io.File) {
        viewModelScope.launch {
            try {
                // 验证文件存在性和大小
                if (!audioFile.exists() || audioFile.length() == 0L) {
                    android.util.Log.e("MainViewModel", "Audio file not found or empty: ${audioFile.absolutePath}")
                    return@launch
                }

                // Same guard as recordVideo: a zero-byte or missing audio file never reaches
                // insertAudioRecord.
                insertAudioRecord(stationId, audioFile)

                android.util.Log.d("MainViewModel", "Audio record added: ${audioFile.name}, size: ${audioFile.length()} bytes")
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Failed to save audio record", e)
            }
        }
    }

    /**
     * 添加文本备注
     * @param stationId 测点ID
     * @param note 备注内容
     */
    fun addTextNote(stationId: Long, note: String) {
        viewModelScope.launch {
            // createTextNoteRecord does the write; nothing is reported back to the caller.
            createTextNoteRecord(stationId, note)
        }
    }

    /**
     * 创建 GPS Note（自动记录当前位置）
     */
    private suspend fun createGpsNote(stationId: Long, location: android.location.Location) {
        val latitude = location.latitude
        val longitude = location.longitude
        val altitude = location.altitude  // GPS椭球高（WGS84）- 原始数据

        // 格式化 GPS 信息: "N39.9042, E116.4074, H45m"
        // 使用椭球高
        val latStr = if (latitude >= 0) "N${String.format("%.4f", latitude)}" else "S${String.format("%.4f", -latitude)}"
        // Hemisphere letters replace the sign and four decimals are kept, while toInt truncates
        // toward zero: lat -33.86882, lon 151.20929, altitude 45.7 give "S33.8688, E151.2093,
        // H45m", and an altitude of -3.9 gives "H-3m".
        val lonStr = if (longitude >= 0) "E${String.format("%.4f", longitude)}" else "W${String.format("%.4f", -longitude)}"
        val heightStr = "H${altitude.toInt()}m"  // 椭球高
        val gpsNote = "$latStr, $lonStr, $heightStr"

        val gpsRecord = Record(
            stationId = stationId,
            type = "NOTE",
            filePath = null,
            textNote = gpsNote,
            latitude = latitude,
            longitude = longitude
        )
        // addRecord launches its own coroutine, so this returns before the insert finishes and the
        // log below does not mean the record is stored yet.
        addRecord(gpsRecord)
        android.util.Log.d("MainViewModel", "GPS Note已创建: $gpsNote")
    }

    // 消息提示
    private val _message = MutableStateFlow<String?>(null)
    /**
     * Status text for the UI; permanentlyDeleteProject is the only writer, setting a progress,
     * success or failure message.
     */
    val message: StateFlow<String?> = _message

    /**
     * 删除记录
     * 1. 删除数据库记录
     * 2. 删除关联的文件（如果不被其他记录引用）
     */
    fun deleteRecord(recordId: Long) {
        viewModelScope.launch {
            // The row is deleted before its file: if the database delete throws, the file stays
            // for the record that still exists, and an unknown recordId does nothing.
            try {
                // 1. 从数据库获取记录详情
                val record = recordRepository.getRecordById(recordId) ?: return@launch

                // 2. 从数据库删除记录
                recordRepository.deleteRecord(record)

                // 3. 删除关联的文件（先检查是否被其他记录使用）- 防删逻辑
                deleteRecordFileIfOwned(record)

                // 4. 日志
                android.util.Log.d("MainViewModel", "记录已删除: recordId=$recordId")
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "记录删除失败: ${e.message}", e)
            }
        }
    }

    /**
     * 保存RTK定位记录到数据库
     * 
     * @param stationId 台站ID
     * @param latitude 纬度
     * @param longitude 经度
     * @param altitude 海拔高度
     * @param stdH 水平标准差
     * @param stdV 垂直标准差
     * @param fixType 固定类型
     * @param hAccuracy 水平精度
     * @param vAccuracy 垂直精度
     * @param satellites 卫星数量
     * @param diffAge 差分龄期
     * @param deviceName 设备名称
     * @param sampleCount 采样点数
     * @param utcPoint UTC整点时间
     * @param utcTime 具体观测时间
     * @param onComplete 完成回调
     */
    fun saveRtkLocation(
        stationId: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        stdH: Double,
        stdV: Double,
        fixType: String,
        hAccuracy: Double,
        vAccuracy: Double,
        satellites: Int,
        diffAge: Double,
        deviceName: String,
        sampleCount: Int,
        utcPoint: String,
        utcTime: String,
        onComplete: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            // SaveRtkLocationTask receives every argument plus this model and onComplete; this
            // method only launches it.
            SaveRtkLocationTask(
                altitude = altitude, stdH = stdH, stdV = stdV, fixType = fixType,
                hAccuracy = hAccuracy, vAccuracy = vAccuracy, satellites = satellites,
                diffAge = diffAge, deviceName = deviceName, utcPoint = utcPoint, utcTime = utcTime,
                latitude = latitude, longitude = longitude, sampleCount = sampleCount,
                model = this@MainViewModel, stationId = stationId, onComplete = onComplete
            ).run()
        }
    }

    /**
     * 加载已删除的项目列表（回收站）
     * 直接从Repository获取Flow并收集
     */
    fun loadDeletedProjects() {
        // collect suspends for as long as the repository flow stays open, so this coroutine keeps
        // running until viewModelScope is cancelled, passing each emitted list to
        // DeletedProjectsCollector.
        viewModelScope.launch {
            // Get the Flow from repository and collect it
            projectRepository.deletedProjects.collect(DeletedProjectsCollector(this@MainViewModel))
        }
    }

    /**
     * 彻底删除项目（从回收站永久删除）
     * 
     * ⚠️ 警告：此操作不可恢复！
     * 
     * @param projectId 项目ID
     */
    fun permanentlyDeleteProject(projectId: Long) {
        viewModelScope.launch {
            try {
                // The message moves from in-progress to success or failure; loadDeletedProjects
                // runs only after deleteProjectWithStations returns, and a failure skips it and
                // reports e.message instead.
                _message.value = "正在永久删除项目..."
                
                // 彻底删除项目：先删记录，再删文件，最后删台站与项目
                deleteProjectWithStations(projectId)
                
                // 重新加载回收站列表
                loadDeletedProjects()
                
                _message.value = "✅ 项目已永久删除"
            } catch (e: Exception) {
                _message.value = "❌ 删除失败: ${e.message}"
            }
        }
    }
    
    /**
     * Forwards to permanentlyDeleteProject, so despite its name the project is removed for good.
     */
    @Deprecated("使用 permanentlyDeleteProject 代替", ReplaceWith("permanentlyDeleteProject(projectId)"))
    fun deleteProjectToRecycleBin(projectId: Long) {
        // 直接永久删除，不移动到回收站
        permanentlyDeleteProject(projectId)
    }
    
    /**
     * 恢复已删除的项目
     */
    @Deprecated("回收站功能已移除")
    fun restoreProject(projectId: Long) {
        // Kept as a callable method that only logs a warning.
        android.util.Log.w("MainViewModel", "restoreProject已废弃，回收站功能已移除")
    }

    /**
     * 彻底删除所有已删除的项目（清空回收站）
     */
    @Deprecated("回收站功能已移除")
    fun clearProjectRecycleBin() {
        android.util.Log.w("MainViewModel", "clearProjectRecycleBin已废弃，回收站功能已移除")
    }

    /**
     * 彻底删除已删除的台站（旧版本）
     */
    @Deprecated("回收站功能已移除")
    fun clearStationRecycleBin() {
        android.util.Log.w("MainViewModel", "clearStationRecycleBin已废弃，回收站功能已移除")
    }

    /**
     * 添加扫描记录
     * 
     * @param stationId 台站ID
     * @param scannedText 扫描结果文本
     */
    fun addScanNote(
        stationId: Long,
        scannedText: String
    ) {
        viewModelScope.launch {
            // createScanRecord does the write with the scanned text; nothing is reported back.
            createScanRecord(stationId, scannedText)
        }
    }
    /**
     * 【图片转QR】将图片记录直接转换为扫描记录（原地升级）
     * 
     * 转换逻辑：
     * 1. 找到原图片记录
     * 2. 创建新的SCAN类型记录，复用原filePath（供预览使用），QR码内容作为textNote
     * 3. 删除原图片记录
     * 
     * @param recordId 图片记录ID
     * @param qrText 扫描到的QR码内容
     */
    fun convertRecordToQR(recordId: Long, qrText: String) {
        android.util.Log.d("MainViewModel", "【图片转QR】开始转换, recordId=$recordId, qrText=$qrText")
        
        viewModelScope.launch {
            try {
                // 1. 获取原记录
                val record = recordRepository.getRecordById(recordId)
                // Only PHOTO records are converted; any other type or an unknown id is logged and
                // left unchanged.
                if (record == null || record.type != "PHOTO") {
                    android.util.Log.w("MainViewModel", "【图片转QR】❌ 记录不存在或不是PHOTO类型, recordId=$recordId, type=${record?.type}")
                    return@launch
                }
                
                android.util.Log.d("MainViewModel", "【图片转QR】✅ 找到原图片记录, filePath=${record.filePath}")
                
                // 2. 创建新的SCAN记录
                val newScanRecord = Record(
                    stationId = record.stationId,
                    type = "SCAN",
                    timestamp = System.currentTimeMillis(),
                    filePath = record.filePath,  // 复用原图片路径（供预览使用）
                    textNote = qrText,     // QR码内容
                    latitude = record.latitude,
                    longitude = record.longitude
                    // 其他字段使用默认值 null
                )
                
                // The SCAN row is inserted before the photo row is deleted, so it already names
                // the same filePath when deleteRecordFileIfOwned checks for other references, and
                // the image file stays for the SCAN preview.
                recordRepository.insertRecord(newScanRecord)
                android.util.Log.d("MainViewModel", "【图片转QR】✅ QR记录已创建, newRecordId=${newScanRecord.id}")
                
                // 3. 删除原图片记录，文件仅在不被其他记录引用时删除
                recordRepository.deleteRecord(record)
                deleteRecordFileIfOwned(record)
                android.util.Log.d("MainViewModel", "【图片转QR】✅ 原图片记录已删除, recordId=$recordId")
                
                android.util.Log.d("MainViewModel", "【图片转QR】✅✅✅ 转换完成！")
                
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "【图片转QR】❌ 转换失败: ${e.message}", e)
            }
        }
    }

    /**
     * 导出项目数据
     * 
     * @param projectId 项目ID
     * @param projectName 项目名称
     * @param projectDescription 项目描述
     * @param creator 创建人
     * @param onResult 导出完成回调，返回导出的文件
     * @param stationIds 可选，用于只导出特定台站
     */
    fun exportProject(
        projectId: Long,
        projectName: String,
        projectDescription: String?,
        creator: String?,
        onResult: (java.io.File?) -> Unit,
        stationIds: List<Long>? = null  // 可选的台站ID列表
    ) {
        viewModelScope.launch {
            // Null stationIds export every station of the project.
            runProjectExport(projectId, projectName, projectDescription, creator, stationIds, onResult)
        }
    }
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
            // Set only when this import inserts a new project, never when merging, so both failure
            // paths below can delete that project without touching an existing one.
            var createdProjectId: Long? = null
            try {
                Log.d("MainViewModel", "开始导入项目")

                // 1. 读取 ZIP 中的项目信息
                val targetProjectName = scanProjectNameFromZip(zipUri)
                // A zip that cannot be opened, has no project_info.json or holds invalid JSON
                // returns here before any project is created.
                if (targetProjectName == null) {
                    onImportComplete(ProjectImporter.ImportResult(
                        success = false,
                        importedStations = 0,
                        importedProfiles = 0,
                        errorMessage = "无法解析ZIP文件"
                    ))
                    return@launch
                }

                val targetNorm = normalizeProjectName(targetProjectName)
                // Names are compared after normalizeProjectName, so an existing "ＳＩＴＥ Ａ " matches
                // an imported "site a"; the first match in getAllProjectsOnce order wins.
                val existingProject = projectRepository.getAllProjectsOnce()
                    .firstOrNull { normalizeProjectName(it.name) == targetNorm }

                // 2. 读取描述
                val importDescription = scanProjectDescriptionFromZip(zipUri)

                val importCreator = getGlobalCreator() ?: getDeviceModel()

                // Merging needs both a matching project and MERGE_EXISTING; with any other policy
                // a match still leads to a new, renamed project.
                val isMergeToExisting = existingProject != null && projectPolicy == ProjectImporter.ProjectPolicy.MERGE_EXISTING
                val projectIdToUse: Long = if (isMergeToExisting) {
                    // 合并到现有项目
                    val p = existingProject!!
                    Log.d("MainViewModel", "项目合并到现有项目: ${p.name} (id=${p.id})")
                    p.id
                } else {
                    // 创建新项目：同名时自动加后缀避免冲突
                    var t: String = targetProjectName
                    var counter = 2
                    // The suffix search uses getProjectByName on the raw name, not the normalised
                    // one: if "Site" and "Site (2)" exist, the new project becomes "Site (3)".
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
                    createdProjectId = newId
                    newId
                }

                // 4. 导入台站数据
                val result = projectImporter.importProject(
                    zipUri = zipUri,
                    targetProjectId = projectIdToUse,
                    conflictStrategy = ProjectImporter.ConflictStrategy.MERGE,
                    stationPolicy = stationPolicy
                )

                // The importer's result is copied with the merge flag so the caller can tell an
                // import merged into an existing project from one that created a project.
                val resultWithFlag = result.copy(isMergedIntoExistingProject = isMergeToExisting)

                Log.d("MainViewModel", "导入完成: 合并项目=$isMergeToExisting 新增台站${resultWithFlag.addedStations} 合并台站${resultWithFlag.mergedStations} 跳过${resultWithFlag.skippedStations} 新增记录${resultWithFlag.addedRecords} 去重${resultWithFlag.dedupSkipped}")

                // 5. 如果导入失败且创建了新项目，删除空项目
                if (!resultWithFlag.success && createdProjectId != null) {
                    try {
                        // Records first (RESTRICT key), then files, stations and the project.
                        deleteProjectWithStations(projectIdToUse)
                    } catch (e: Exception) {
                        Log.w("MainViewModel", "回滚导入项目失败: ${e.message}")
                    }
                }

                // 6. 如果导入了头像，更新用户头像路径
                if (resultWithFlag.hasAvatar) {
                    // When the package carried an avatar, the preference is pointed at the app's
                    // avatar file, provided that file exists.
                    val avatarFile = FileManager.getAvatarFile(app)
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
                    try {
                        deleteProjectWithStations(id)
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

    private fun normalizeProjectName(raw: String?): String {
        val s = raw.orEmpty()
        // 全角转半角（全角 ASCII 字符与全角空格）
        val half = buildString(s.length) {
            s.forEach { ch ->
                val code = ch.code
                // Full-width forms U+FF01 to U+FF5E are shifted down by 0xFEE0 onto ASCII 0x21 to
                // 0x7E, so 'Ａ' (0xFF21) becomes 'A' (0x41); the ideographic space 0x3000 becomes a
                // normal space, and null input becomes the empty string.
                val conv = when (code) {
                    in 0xFF01..0xFF5E -> (code - 0xFEE0).toChar()
                    0x3000 -> ' '
                    else -> ch
                }
                append(conv)
            }
        }
        // Kotlin's lowercase() is locale-independent, so the comparison does not vary with the
        // device language.
        return half.trim().lowercase()
    }

    private suspend fun scanProjectNameFromZip(zipUri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            // A null stream from the content resolver gives null. Entries are read in order until
            // one named exactly project_info.json; a file with that name inside a folder does not
            // match.
            val inputStream = app.contentResolver.openInputStream(zipUri) ?: return@withContext null
            val zipInputStream = java.util.zip.ZipInputStream(inputStream)
            var entry: java.util.zip.ZipEntry?

            while (zipInputStream.nextEntry.also { entry = it } != null) {
                if (entry?.name == "project_info.json") {
                    val content = zipInputStream.readBytes()
                    val json = org.json.JSONObject(String(content, Charsets.UTF_8))
                    zipInputStream.close()
                    inputStream.close()
                    // optString falls back to a fixed default name when the JSON has no
                    // projectName key, so a parsable project_info.json gives a non-null name.
                    return@withContext json.optString("projectName", "导入的项目")
                }
                zipInputStream.closeEntry()
            }

            zipInputStream.close()
            inputStream.close()
            null
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "扫描项目名称失败", e)
            null
        }
    }

    private suspend fun scanProjectDescriptionFromZip(zipUri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            // Same scan as scanProjectNameFromZip, but a missing description key gives null
            // instead of a default.
            val inputStream = app.contentResolver.openInputStream(zipUri) ?: return@withContext null
            val zipInputStream = java.util.zip.ZipInputStream(inputStream)
            var entry: java.util.zip.ZipEntry?

            while (zipInputStream.nextEntry.also { entry = it } != null) {
                if (entry?.name == "project_info.json") {
                    val content = zipInputStream.readBytes()
                    val json = org.json.JSONObject(String(content, Charsets.UTF_8))
                    zipInputStream.close()
                    inputStream.close()
                    return@withContext json.optString("description", null)
                }
                zipInputStream.closeEntry()
            }

            zipInputStream.close()
            inputStream.close()
            null
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "扫描项目描述失败", e)
            null
        }
    }

    /**
     * 导入测站包并写入指定 projectId
     */
    fun importStation(
        zipUri: Uri,
        targetProjectId: Long,
        onImportComplete: (ProjectImporter.ImportResult) -> Unit
    ) {
        viewModelScope.launch {
            // runStationImport receives the target project, the zip and the callback; this method
            // only launches it.
            runStationImport(targetProjectId, zipUri, onImportComplete)
        }
    }

    fun convertAudioToText(recordId: Long, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // transcribeAudioRecord reports through onResult; nothing else is returned.
            transcribeAudioRecord(recordId, onResult)
        }
    }

    // 仅删除位于 App 私有目录、且未被其它记录引用的媒体文件
    private suspend fun deleteRecordFileIfOwned(record: Record) {
        val path = record.filePath ?: return
        if (path.isBlank()) return
        try {
            // canonicalFile resolves ".." and symbolic links before the existence and directory
            // checks, so a path that only looks like it is inside the app directories is judged by
            // its real location.
            val file = java.io.File(path).canonicalFile
            if (!file.exists() || file.isDirectory) return

            // The reference check uses the stored path string, not the canonical one, and excludes
            // this record's own id, so the file is kept while another record still names the same
            // path.
            if (recordRepository.isFileReferencedByOther(path, record.id)) {
                Log.d("MainViewModel", "媒体文件仍被其它记录引用，跳过删除: $path")
                return
            }

            // getExternalFilesDir can return null when external storage is unavailable;
            // listOfNotNull drops it, leaving the internal files and cache roots.
            val roots = listOfNotNull(
                app.filesDir,
                app.cacheDir,
                app.getExternalFilesDir(null)
            ).map { it.canonicalFile }

            val inside = roots.any { root ->
                val rp = root.absolutePath.trimEnd(java.io.File.separatorChar)
                file.absolutePath.startsWith(rp + java.io.File.separator)
            }
            if (!inside) {
                Log.w("MainViewModel", "拒绝删除非 App 私有目录文件: $path")
                return
            }

            // File.delete returns false instead of throwing on failure, so both outcomes are only
            // logged and callers are never told.
            if (file.delete()) {
                Log.d("MainViewModel", "已删除媒体文件: $path")
            } else {
                Log.w("MainViewModel", "媒体文件删除失败: $path")
            }
        } catch (e: Exception) {
            Log.w("MainViewModel", "媒体文件删除异常: ${e.message}")
        }
    }

    /**
     * 导航目标
     */
    sealed class NavigationTarget {
        /**
         * None is the resting state set by clearNavigation; AudioToText carries the record id
         * given to navigateToAudioToText.
         */
        object None : NavigationTarget()
        data class AudioToText(val recordId: Long) : NavigationTarget()
    }

    companion object {
        /**
         * Several log calls use the same text as a literal instead of TAG, so changing TAG does
         * not change those.
         */
        private const val TAG = "MainViewModel"
    }

    /**
     * 项目统计信息
     */
    data class ProjectStats(
        val stationCount: Int = 0,
        val recordCount: Int = 0,
        val locatedStations: List<Station> = emptyList()
    )

}
