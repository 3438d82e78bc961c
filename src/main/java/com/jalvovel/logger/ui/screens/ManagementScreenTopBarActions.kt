/*
 * Renders the management screen's top-bar actions: a name sort toggle, a creation-date sort
 * toggle, and an overflow menu. Both sort buttons write to the caller-owned sortTypeState and
 * sortOrderState, which the caller reads to order its list, and each label is tinted with the
 * primary color only while its column is active. The menu's open flag is local state. The menu
 * items come from ManagementScreenDropdownContent, which gets that flag plus every dialog flag,
 * launcher, scope and the view model, so this function only forwards them.
 */
package com.jalvovel.logger.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.viewmodel.MainViewModel
import com.jalvovel.logger.viewmodel.StationRenameItem
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.ManagementScreenTopBarActions(
    sortTypeState: MutableState<SortType>,
    sortOrderState: MutableState<SortOrder>,
    projectName: String,
    projectDescription: String?,
    showProjectInfoDialog: MutableState<Boolean>,
    pendingExportProjectName: MutableState<String>,
    pendingExportProjectDesc: MutableState<String?>,
    showStationExportDialog: MutableState<Boolean>,
    importStationLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    alignNamesLoading: MutableState<Boolean>,
    showAlignNamesDialog: MutableState<Boolean>,
    viewModel: MainViewModel,
    projectId: Long,
    alignNameItems: MutableState<List<StationRenameItem>>,
    importCsvLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showBatchDeleteMode: MutableState<Boolean>,
    showBatchAddDialog: MutableState<Boolean>
) {
    // Clicking the active sort column flips the order; another column starts ascending.
    val onNameClick = remember<() -> Unit> {
        {
            // The lambda reads the states when clicked, not when remembered, so it always sees the
            // current sort. For example, NAME ascending clicked becomes NAME descending, and a
            // further click returns to ascending.
            if (sortTypeState.value === SortType.NAME) {
                sortOrderState.value =
                    if (sortOrderState.value === SortOrder.ASCENDING) SortOrder.DESCENDING else SortOrder.ASCENDING
            } else {
                // Leaving date sorting resets the order even if it was descending, so CREATED_AT
                // descending followed by a name click gives NAME ascending.
                sortTypeState.value = SortType.NAME
                sortOrderState.value = SortOrder.ASCENDING
            }
        }
    }
    // The tint is recomputed from the sort type on each recomposition, so only the button for the
    // active column is highlighted.
    TextButton(
        onClick = onNameClick,
        colors = ButtonDefaults.textButtonColors(
            contentColor = if (sortTypeState.value === SortType.NAME) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
    ) {
        // Color.Unspecified keeps the text from overriding its color, so it takes the content
        // color set by the button colors above.
        Text(
            text = "姓名",
            maxLines = 1,
            color = Color.Unspecified,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
        )
    }
    // Applies the same toggle rule as the name button to CREATED_AT. Both lambdas write the same
    // two states, so only one column can be active at a time.
    val onDateClick = remember<() -> Unit> {
        {
            if (sortTypeState.value === SortType.CREATED_AT) {
                sortOrderState.value =
                    if (sortOrderState.value === SortOrder.ASCENDING) SortOrder.DESCENDING else SortOrder.ASCENDING
            } else {
                sortTypeState.value = SortType.CREATED_AT
                sortOrderState.value = SortOrder.ASCENDING
            }
        }
    }
    TextButton(
        onClick = onDateClick,
        colors = ButtonDefaults.textButtonColors(
            contentColor = if (sortTypeState.value === SortType.CREATED_AT) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
    ) {
        Text(
            text = "日期",
            maxLines = 1,
            color = Color.Unspecified,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
        )
    }
    // The menu's expanded flag survives recomposition and stays local to this composable; it
    // reaches other code only through the dropdown content.
    val showMenu = remember { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = remember { { showMenu.value = true } }
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        // A dismiss request, such as a tap outside the menu, clears the same flag. The zero offset
        // places the menu at the Box that holds the icon.
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = remember { { showMenu.value = false } },
            offset = DpOffset(0.dp, 0.dp)
        ) {
            // showMenu is passed along with the other arguments, and every other argument is
            // forwarded unchanged from this function's parameters.
            ManagementScreenDropdownContent(
                showMenu = showMenu,
                projectName = projectName,
                projectDescription = projectDescription,
                showProjectInfoDialog = showProjectInfoDialog,
                pendingExportProjectName = pendingExportProjectName,
                pendingExportProjectDesc = pendingExportProjectDesc,
                showStationExportDialog = showStationExportDialog,
                importStationLauncher = importStationLauncher,
                scope = scope,
                alignNamesLoading = alignNamesLoading,
                showAlignNamesDialog = showAlignNamesDialog,
                viewModel = viewModel,
                projectId = projectId,
                alignNameItems = alignNameItems,
                importCsvLauncher = importCsvLauncher,
                showBatchDeleteMode = showBatchDeleteMode,
                showBatchAddDialog = showBatchAddDialog
            )
        }
    }
}
