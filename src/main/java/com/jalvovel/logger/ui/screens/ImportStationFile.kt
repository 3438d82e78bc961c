/*
 * Scans a chosen station ZIP through the view model's project importer. If the scan returns
 * preview info, it stores the URI and that info in the caller's Compose state and opens the import
 * preview dialog. Otherwise it shows a long toast saying the project cannot be parsed.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.utils.ProjectImporter
import com.jalvovel.logger.viewmodel.MainViewModel

/** 扫描站点 ZIP 获取预览信息，成功后显示导入预览对话框。 */
internal suspend fun importStationFile(
    viewModel: MainViewModel,
    uri: Uri,
    context: Context,
    pendingImportStationUri: MutableState<Uri?>,
    importStationPreviewInfo: MutableState<ProjectImporter.ImportResult?>,
    showImportStationPreviewDialog: MutableState<Boolean>
) {
    val previewInfo = viewModel.projectImporter.scanZipInfo(uri)
    // All three states are set only on success, so the dialog opens only when both a URI and
    // preview info are present.
    if (previewInfo != null) {
        pendingImportStationUri.value = uri
        importStationPreviewInfo.value = previewInfo
        showImportStationPreviewDialog.value = true
    } else {
        Toast.makeText(context, context.getString(R.string.project_cannot_parse), Toast.LENGTH_LONG).show()
    }
}
