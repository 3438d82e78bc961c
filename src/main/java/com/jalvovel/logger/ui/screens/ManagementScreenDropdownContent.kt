/*
 * Builds the entries of a management screen's dropdown menu and turns each tap into writes on
 * state objects the caller owns. Every entry first sets showMenu to false so the menu closes. It
 * then raises a dialog or mode flag, starts a document picker through a launcher the caller
 * registered, or starts a load. Export copies the project name and description into pending state
 * before its dialog opens. Aligning names opens its dialog in a loading state and fills the list
 * from the view model in a coroutine on the passed scope.
 */
package com.jalvovel.logger.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalvovel.logger.viewmodel.MainViewModel
import com.jalvovel.logger.viewmodel.StationRenameItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver stacks the items one under another in call order, and the dividers
 * split them into groups; the last two items have no divider between them.
 */
@Composable
internal fun ColumnScope.ManagementScreenDropdownContent(
    projectName: String,
    projectDescription: String?,
    showMenu: MutableState<Boolean>,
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
    // region 1) 项目信息
    DropdownMenuItem(
        text = { Text("项目信息") },
        onClick = remember {
            {
                showMenu.value = false
                showProjectInfoDialog.value = true
            }
        }
    )
    HorizontalDivider()
    // endregion

    // region 2) 导出与导入
    DropdownMenuItem(
        text = { Text("导出项目") },
        onClick = remember(projectName, projectDescription) {
            {
                // This lambda is remembered with projectName and projectDescription as keys, so a
                // new one is built when either changes and the export dialog is prefilled with the
                // current values.
                onExportProjectClick(
                    projectName = projectName,
                    projectDescription = projectDescription,
                    showMenu = showMenu,
                    pendingExportProjectName = pendingExportProjectName,
                    pendingExportProjectDesc = pendingExportProjectDesc,
                    showStationExportDialog = showStationExportDialog
                )
            }
        }
    )
    HorizontalDivider()

    // The picker offers only the application/zip type; the chosen Uri, or null, reaches the
    // callback the caller attached to importStationLauncher.
    DropdownMenuItem(
        text = { Text("导入站点") },
        onClick = {
            showMenu.value = false
            importStationLauncher.launch(arrayOf("application/zip"))
        }
    )
    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("对齐事件名") },
        onClick = {
            onAlignNamesClick(
                scope = scope,
                showMenu = showMenu,
                alignNamesLoading = alignNamesLoading,
                showAlignNamesDialog = showAlignNamesDialog,
                viewModel = viewModel,
                projectId = projectId,
                alignNameItems = alignNameItems
            )
        }
    )
    HorizontalDivider()

    DropdownMenuItem(
        text = { Text("导入 CSV") },
        onClick = {
            showMenu.value = false
            importCsvLauncher.launch(arrayOf("*/*"))
        }
    )
    HorizontalDivider()
    // endregion

    // region 3) 批量删除
    DropdownMenuItem(
        text = { Text("批量删除") },
        onClick = remember {
            {
                showMenu.value = false
                showBatchDeleteMode.value = true
            }
        }
    )
    // endregion

    // region 4) 批量添加
    DropdownMenuItem(
        text = { Text("批量添加") },
        onClick = remember {
            {
                showMenu.value = false
                showBatchAddDialog.value = true
            }
        }
    )
    // endregion
}

/**
 * 执行项目导出入口逻辑。
 *
 * 关键步骤：
 * 1) 关闭下拉菜单。
 * 2) 预填导出对话框项目名与描述。
 * 3) 打开站点勾选导出对话框。
 */
private fun onExportProjectClick(
    projectName: String,
    projectDescription: String?,
    showMenu: MutableState<Boolean>,
    pendingExportProjectName: MutableState<String>,
    pendingExportProjectDesc: MutableState<String?>,
    showStationExportDialog: MutableState<Boolean>
) {
    showMenu.value = false
    // The name and description are written before the dialog flag is set, so the export dialog
    // opens with them already filled in; a null description is stored as it is.
    pendingExportProjectName.value = projectName
    pendingExportProjectDesc.value = projectDescription
    showStationExportDialog.value = true
}

/**
 * 执行“对齐事件名”入口逻辑。
 *
 * 关键步骤：
 * 1) 关闭菜单。
 * 2) 打开对话框并置加载态。
 * 3) 异步拉取可重命名站点列表。
 */
private fun onAlignNamesClick(
    scope: CoroutineScope,
    showMenu: MutableState<Boolean>,
    alignNamesLoading: MutableState<Boolean>,
    showAlignNamesDialog: MutableState<Boolean>,
    viewModel: MainViewModel,
    projectId: Long,
    alignNameItems: MutableState<List<StationRenameItem>>
) {
    showMenu.value = false
    // Loading is set and the dialog shown before the fetch starts, so the dialog appears at once
    // in its loading state; the old contents of alignNameItems stay in place until the fetch
    // replaces them.
    alignNamesLoading.value = true
    showAlignNamesDialog.value = true
    // The fetch runs in the caller's scope, so it is cancelled along with that scope, and the
    // click handler returns without waiting for it.
    scope.launch {
        loadAlignNames(
            viewModel = viewModel,
            projectId = projectId,
            alignNameItems = alignNameItems,
            alignNamesLoading = alignNamesLoading
        )
    }
}

/** 拉取“对齐台站名”预览列表并结束加载态。 */
private suspend fun loadAlignNames(
    viewModel: MainViewModel,
    projectId: Long,
    alignNameItems: MutableState<List<StationRenameItem>>,
    alignNamesLoading: MutableState<Boolean>
) {
    // The list is stored before loading is cleared, so when the dialog leaves its loading state it
    // already holds the new items.
    alignNameItems.value = viewModel.previewStationNameAlignment(projectId)
    alignNamesLoading.value = false
}
