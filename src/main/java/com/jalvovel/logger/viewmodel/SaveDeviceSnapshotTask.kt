/*
 * Saves a device status snapshot for a station through the view model, then reports success to
 * onDone.
 */
package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.data.Device
import com.jalvovel.logger.gdst.GdstStatus

/**
 * 设备快照保存任务：创建设备快照记录并回调是否成功
 */
class SaveDeviceSnapshotTask(
    private val onDone: (Boolean) -> Unit,
    private val model: MainViewModel,
    private val stationId: Long,
    private val device: Device,
    private val status: GdstStatus
) {
    suspend fun run() {
        val recordId = model.createDeviceSnapshotRecord(stationId, device, status)
        // A null id counts as failure.
        onDone(recordId != null)
    }
}
