/*
 * Shows a row label that reads as deselect-all only when every visible id is already selected, and
 * as select-all otherwise, including when nothing is visible.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ManagementScreenSelectAllLabel(visibleIds: Set<Long>, selectedStationIds: MutableState<Set<Long>>) {
    Text(
        text = if (visibleIds.isNotEmpty() &&
            visibleIds.all { id: Long ->
                selectedStationIds.value.contains(id)
            }
        ) {
            "取消全选"
        } else {
            "全选"
        }
    )
}
