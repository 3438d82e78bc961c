/*
 * Composable body of the rename dialog. It lays out two outlined text fields bound to the shared
 * name and description states, separated by an 8 dp gap, and each keystroke overwrites the
 * matching state.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R

internal class RenameProjectFields(
    private val renameProjectName: MutableState<String>,
    private val renameProjectDesc: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column {
            OutlinedTextField(
                value = renameProjectName.value,
                onValueChange = { renameProjectName.value = it },
                label = { Text(stringResource(R.string.project_name_label)) },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = renameProjectDesc.value,
                onValueChange = { renameProjectDesc.value = it },
                label = { Text(stringResource(R.string.project_desc_label)) },
            )
        }
    }
}
