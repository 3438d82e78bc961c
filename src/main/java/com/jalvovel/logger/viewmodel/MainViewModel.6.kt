package com.jalvovel.logger.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import com.jalvovel.logger.ui.screens.TileSourceType
import com.jalvovel.logger.utils.StorageManager
import com.jalvovel.logger.utils.UserPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val projectRepository: ProjectRepository
    private val stationRepository: StationRepository
    private val recordRepository: RecordRepository
    private val userPreferences: UserPreferences

    private val _tileSourceType: MutableStateFlow<TileSourceType>
    val tileSourceType: StateFlow<TileSourceType>

    private val _themeMode: MutableStateFlow<String>
    val themeMode: StateFlow<String>

    private val _languageCode: MutableStateFlow<String>
    val languageCode: StateFlow<String>

    private val _storageUri: MutableStateFlow<String?>
    val storageUri: StateFlow<String?>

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
            // Only a null name falls back to the device model; an empty stored name is kept as the
            // creator.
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
        // trim drops the edge space when either part is empty.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    // 获取全局用户名
    fun getGlobalCreator(): String? = userPreferences.creator

    fun getAvatarPath(): String? = userPreferences.avatarPath

    /**
     * Stations with no record are left out of the result instead of getting a placeholder. A
     * repeated id yields one entry. Lookups run one after another.
     */
    suspend fun getLastRecordTimes(stationIds: List<Long>): Map<Long, Long> {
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
        userPreferences.avatarPath = path
    }

    /**
     * Preferences are written before the flow is updated, so observers never see a value that is
     * not yet saved.
     */
    fun setTileSourceType(type: TileSourceType) {
        // The enum constant's name is what gets stored, so renaming a constant changes the saved
        // value.
        userPreferences.tileSource = type.name
        _tileSourceType.value = type
    }

    fun setThemeMode(mode: String) {
        userPreferences.themeMode = mode
        _themeMode.value = mode
    }

    fun setLanguage(langCode: String) {
        userPreferences.language = langCode
        _languageCode.value = langCode
    }

    val storageConfigured: Boolean
        get() = userPreferences.isStorageConfigured

    /**
     * The URI is saved before the base directory is resolved, because resolution reads the saved
     * setting. If no directory results, the setting is cleared so storage falls back to the
     * default, and observers see null.
     */
    fun setStorageUri(uri: Uri) {
        StorageManager.saveStorageUri(getApplication(), uri)
        val resolvedDir = StorageManager.getBaseDir(getApplication())
        if (resolvedDir == null) {
            Log.w(TAG, "所选存储目录不可用，已回退默认存储: $uri")
            StorageManager.clearStorage(getApplication())
            _storageUri.value = null
        } else {
            Log.d(TAG, "存储目录已切换: ${resolvedDir.absolutePath}")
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
            userPreferences.creator = creator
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
                // If the project is missing, the update ends silently and nothing is created.
                val project = projectRepository.getProjectById(projectId) ?: return@launch
                // Only name, description and updatedAt change; other fields keep their stored
                // values.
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

}
