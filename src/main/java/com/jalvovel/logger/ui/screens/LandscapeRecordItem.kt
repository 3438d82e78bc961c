/*
 * Renders one record row of a lazy list in landscape layout. The record at the given index becomes
 * a display model, passed on with handler objects built from the stored callbacks, context, view
 * model and displayRecords list.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.toUiModel
import com.jalvovel.logger.ui.components.RecordItem
import com.jalvovel.logger.viewmodel.MainViewModel

internal class LandscapeRecordItem(
    private val items: List<Record>,
    private val onMediaClick: (Record) -> Unit,
    private val onScanImageQR: (Long) -> Unit,
    private val context: Context,
    private val displayRecords: List<Record>,
    private val onUpdateStationName: (String) -> Unit,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val record = items[index]
        // Keyed on the record only, so the model is rebuilt when the record changes but not when
        // the context or its resources change.
        val uiModel = remember(record) { record.toUiModel(context.resources) }
        // The scan handler is keyed on its callback only, not the record. Update and delete
        // handlers are new objects on every recomposition.
        RecordItem(
            uiModel = uiModel,
            landscape = true,
            onThumbnailClick = remember(onMediaClick, record) { RecordThumbnailClick(onMediaClick, record) },
            onScanImageQR = remember(onScanImageQR) { RecordScanQr(onScanImageQR) },
            onSetAsStationName = RecordSetAsStationName(displayRecords, onUpdateStationName),
            onDelete = RecordDeleteConfirm(context, viewModel, record)
        )
    }
}
