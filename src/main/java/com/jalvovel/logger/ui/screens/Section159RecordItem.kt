package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.toUiModel
import com.jalvovel.logger.ui.components.RecordItem
import com.jalvovel.logger.viewmodel.MainViewModel

private class Section159RecordItem(
    private val items: List<Record>,
    private val onMediaClick: (Record) -> Unit,
    private val onScanImageQR: (Record) -> Unit,
    private val context: Context,
    private val displayRecords: List<Record>,
    private val onUpdateStationName: (Record) -> Unit,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val record = items[index]
        // Rebuilt only when the record changes. A resources change alone keeps the old model.
        val uiModel = remember(record) { record.toUiModel(context.resources) }
        // The scan handler is keyed on its callback only, not the record. Update and long-click
        // handlers are new objects on every recomposition.
        RecordItem(
            record = uiModel,
            showSwipeHint = true,
            onMediaClick = remember(onMediaClick, record) { RecordMediaClick(onMediaClick, record) },
            onScanImageQR = remember(onScanImageQR) { RecordScanImageQr(onScanImageQR) },
            onUpdateStationName = RecordUpdateStationName(displayRecords, onUpdateStationName),
            onLongClick = RecordLongClick(context, viewModel, record)
        )
    }
}
