package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.Composable
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * Holds CaptureScreen's 18 arguments, in CaptureScreen's parameter order, and composes
 * CaptureScreen with them.
 * @param viewModel Shared view model.
 */
class CaptureScreenCall(
    private val stationName: String,
    private val instrumentType: String?,
    private val records: List<Record>,
    private val allRecords: List<Record>,
    private val projectId: Long,
    private val stationId: Long,
    private val devices: List<Device>,
    private val onDeviceClick: (Long) -> Unit,
    private val onStartRecording: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val onLocate: () -> Unit,
    private val onDeleteRecord: () -> Unit,
    private val onDeleteStation: () -> Unit,
    private val onUpdateStationName: (String) -> Unit,
    private val onNavigateToRtk: () -> Unit,
    private val onDeviceLongPress: () -> Unit,
    private val viewModel: MainViewModel,
    private val onBack: () -> Unit
) {
    /**
     * Invokes the composable body with the captured values.
     */
    @Composable
    operator fun invoke() {
        // Values are passed by position in constructor order. Many share a type (records/allRecords,
        // projectId/stationId, the () -> Unit callbacks), so a swap compiles but wires the wrong value.
        CaptureScreen(stationName, instrumentType, records, allRecords, projectId, stationId, devices, onDeviceClick, onStartRecording, onStopRecording, onLocate, onDeleteRecord, onDeleteStation, onUpdateStationName, onNavigateToRtk, onDeviceLongPress, viewModel, onBack)
    }
}
