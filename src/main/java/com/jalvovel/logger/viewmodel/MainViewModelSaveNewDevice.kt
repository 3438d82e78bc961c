/*
 * Registers a device by serial number under a station. The SN is normalized and rejected if it is
 * empty or already used at that station. The device then gets a unique name, is inserted, and its
 * model is merged into the station's instrument types. The caller learns the outcome only through
 * onDone: true after the insert and refresh, false on a rejection or any failure.
 */
package com.jalvovel.logger.viewmodel

import android.util.Log

import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.InstrumentType
import com.jalvovel.logger.gdst.GdstAdvDecoder

internal suspend fun MainViewModel.saveNewDevice(
    sn: String,
    onDone: (Boolean) -> Unit,
    stationId: Long,
    customName: String,
    deviceModel: String
) {
    try {
        // The duplicate lookup and the stored sn both use this normalized form.
        val normalized = GdstAdvDecoder.normalizeSn(sn)
        if (normalized.isEmpty()) {
            onDone(false)
            return
        }
        // 检查 SN 是否已存在于当前测站
        val existing = deviceRepository.findBySn(stationId, normalized)
        if (existing != null) {
            onDone(false)
            return
        }
        // 自动命名规则
        var baseName = customName.trim()
        if (baseName.isEmpty()) {
            // Example: model X1 with an SN ending A1B2 gives "X1 · A1B2".
            baseName = if (deviceModel.isNotBlank()) {
                "${deviceModel} · ${normalized.takeLast(4)}"
            } else {
                "设备 ${normalized.takeLast(4)}"
            }
        }
        var name = baseName
        var counter = 2
        // If that name is taken, it tries _2, then _3 and so on, so two existing copies yield
        // baseName_3.
        while (deviceRepository.findByName(stationId, name) != null) {
            name = "${baseName}_${counter}"
            counter++
        }
        val device = Device(
            stationId = stationId,
            name = name,
            sn = normalized,
            model = deviceModel.trim()
        )
        deviceRepository.insertDevice(device)
        // 把设备型号追加到台站的仪器类型中，类型有变化时才更新台站。
        try {
            val station = stationRepository.getStationById(stationId)
            val newDisplayName = InstrumentType.displayNameForModel(deviceModel)
            if (station != null && newDisplayName != null) {
                val existingTypes = InstrumentType.splitTypes(station.instrumentType)
                val mergedTypes = existingTypes + newDisplayName
                val newValue = InstrumentType.joinTypes(mergedTypes)
                if (newValue != station.instrumentType) {
                    stationRepository.updateInstrumentType(stationId, newValue)
                }
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "同步台站仪器类型失败: ${e.message}", e)
        }
        refreshDevices(stationId)
        onDone(true)
    } catch (e: Exception) {
        Log.e("MainViewModel", "添加设备失败: ${e.message}", e)
        onDone(false)
    }
}
