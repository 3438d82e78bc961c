/*
 * Builds the bottom bar for batch-deleting stations, driven entirely by MutableState holders the
 * caller owns. Cancel leaves batch mode and clears the selection. The middle button selects or
 * deselects all visible stations. Delete queues the visible selection and then raises the
 * confirm-dialog flag.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jalvovel.logger.data.Station

internal fun managementBottomBarContent(
    sortedStations: List<Station>,
    showBatchDeleteMode: MutableState<Boolean>,
    selectedStationIds: MutableState<Set<Long>>,
    stationsToDeleteBatch: MutableState<List<Long>>,
    showDeleteConfirmDialog: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = remember {
                {
                    showBatchDeleteMode.value = false
                    selectedStationIds.value = emptySet()
                }
            }
        ) {
            Text("取消")
        }
        val visibleStationIds = sortedStations.map { it.id }.toSet()
        // Selected ids outside sortedStations stay selected but are not counted: with visible
        // {1,2,3} and selection {2,9}, the count is 1.
        val selectedVisibleCount = selectedStationIds.value.count { it in visibleStationIds }
        // With visible {1,2}, selection {1,2,9} becomes {9} and selection {1} becomes {1,2}. An
        // empty visible list is never treated as all selected, and adding an empty set leaves the
        // selection unchanged.
        TextButton(
            onClick = {
                // Toggles selection of all currently visible stations
                val allVisibleSelected =
                    visibleStationIds.isNotEmpty() && visibleStationIds.all { it in selectedStationIds.value }
                selectedStationIds.value =
                    if (allVisibleSelected) selectedStationIds.value - visibleStationIds else selectedStationIds.value + visibleStationIds
            }
        ) {
            ManagementScreenSelectAllLabel(visibleStationIds, selectedStationIds)
        }
        Text("已选 $selectedVisibleCount / ${sortedStations.size}")
        // Only visible selected ids are queued, so hidden selections are never deleted. The button
        // stays disabled until at least one visible station is selected.
        Button(
            onClick = {
                stationsToDeleteBatch.value = selectedStationIds.value.filter { it in visibleStationIds }
                showDeleteConfirmDialog.value = true
            },
            enabled = selectedVisibleCount > 0
        ) {
            Text("删除选中")
        }
    }
}
