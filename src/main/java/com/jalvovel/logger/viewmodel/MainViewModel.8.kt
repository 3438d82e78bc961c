package com.jalvovel.logger.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.navigation.Screen
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val stationRepository: StationRepository,
    private val recordRepository: RecordRepository
) : AndroidViewModel(application) {

    private val _isNavigating = MutableStateFlow(false)

    // 异步获取GPS并打印（调试用）
    fun getCurrentLocationAsync() {
        viewModelScope.launch {
            val location = getCurrentLocation()
            android.util.Log.d("MainViewModel", "异步获取到的 GPS: $location")
        }
    }
    
    // 添加记录
    fun addRecord(record: Record) {
        viewModelScope.launch {
            // The generated ID is only logged, and the caller gets nothing back.
            val recordId = recordRepository.insertRecord(record)
            android.util.Log.d("MainViewModel", "记录插入成功，生成ID: $recordId")
        }
    }

    /**
     * 获取测站的仪器类型
     */
    private suspend fun getStationInstrumentType(stationId: Long): String? {
        // Null when the station is not found or has no instrument type.
        return stationRepository.getStationById(stationId)?.instrumentType
    }
    
    /**
     * 创建测站并返回 ID
     */
    suspend fun createStationAndGetId(projectId: Long, customName: String?): Long {
        // Unlike createAndNavigateToNewStation, customName is passed on unchanged, null or blank
        // included, and no instrument type is stored.
        val stationName = stationRepository.generateUniqueStationName(projectId, customName)
        val station = Station(projectId = projectId, name = stationName)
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
        viewModelScope.launch {
            // 标记为导航中
            _isNavigating.value = true
            
            // The finally block clears the navigating flag even when the insert or the navigation
            // throws, or when the coroutine is cancelled.
            try {
                // 生成测站名称（自定义名称为空白时使用默认名称）
                val baseName = customName?.takeIf { it.isNotBlank() } 
                    ?: generateDefaultStationName(projectName)
                val stationName = stationRepository.generateUniqueStationName(projectId, baseName)
                val station = Station(
                    projectId = projectId, 
                    name = stationName,
                    instrumentType = instrumentType  // 保存仪器类型
                )
                val newStationId = stationRepository.insertStation(station)
                
                // 导航到拍摄页面
                navController.navigate(Screen.Capture.createRoute(projectId, newStationId)) {
                    // Pops the back stack to this project's management screen and saves its state,
                    // so capture screens do not pile up when switching stations.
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
    
    // 导航到现有测站
    fun navigateToStation(
        projectId: Long,
        targetStationId: Long,
        navController: NavHostController
    ) {
        viewModelScope.launch {
            // 标记为导航中
            _isNavigating.value = true
            
            // The flag stays true until 300 ms after navigate returns.
            try {
                // 导航到拍摄页面
                navController.navigate(Screen.Capture.createRoute(projectId, targetStationId)) {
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
            // The type is read from storage for each photo, not taken from the caller.
            val instrumentType = getStationInstrumentType(stationId)
            Log.d("MainViewModel", "拍照: ${photoFile.name}, 仪器类型: $instrumentType")
        }
    }
}
