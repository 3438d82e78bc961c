package com.jalvovel.logger

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.jalvovel.logger.navigation.NavGraph
import com.jalvovel.logger.ui.theme.SeismicLoggerTheme
import com.jalvovel.logger.utils.StorageManager
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * 应用根内容：主题（按设置的主题模式）、导航图，以及首次启动的存储位置提示、进度遮罩和消息提示。
 */
@Composable
fun MainAppContent() {
    val viewModel: MainViewModel = viewModel()
    val themeMode by viewModel.themeMode.collectAsState()
    val progress by viewModel.progressState.collectAsState()
    val message by viewModel.message.collectAsState()
    val context = LocalContext.current
    var storagePrompt by remember { mutableStateOf(!StorageManager.wasPrompted(context)) }
    val storagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { viewModel.setStorageUri(it) }
    }

    LaunchedEffect(message) {
        message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    SeismicLoggerTheme(themeMode) {
        Surface {
            NavGraph(rememberNavController(), viewModel)
        }
        if (storagePrompt) {
            // Either answer marks the prompt as shown, so it appears on the first start only.
            AlertDialog(
                onDismissRequest = { },
                title = { Text(stringResource(R.string.storage_first_prompt_title)) },
                text = { Text(stringResource(R.string.storage_first_prompt_message)) },
                confirmButton = {
                    TextButton(onClick = {
                        StorageManager.markPrompted(context)
                        storagePrompt = false
                        storagePicker.launch(null)
                    }) { Text(stringResource(R.string.storage_select)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        StorageManager.markPrompted(context)
                        storagePrompt = false
                    }) { Text(stringResource(R.string.storage_use_default)) }
                }
            )
        }
        if (progress.isVisible) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { },
                text = {
                    Column {
                        Text(progress.message)
                        LinearProgressIndicator(progress = { progress.progress }, modifier = Modifier.fillMaxWidth())
                    }
                }
            )
        }
    }
}
