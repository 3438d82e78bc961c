/*
 * Shows two stacked text fields that edit the project name and description, held in MutableState
 * objects owned by the caller, who reads the typed text from them.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R

internal class ProjectNameDescriptionContent(
    private val projectName: MutableState<String>,
    private val projectDesc: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Start of project name and description input
        Column {
            // Each keystroke writes straight into the state, which recomposes the field with the
            // new value; without that write the field would show no typed text.
            OutlinedTextField(
                value = projectName.value,
                onValueChange = remember { { value: String -> projectName.value = value } },
                label = { Text(stringResource(R.string.project_name_label)) }
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Like the name field, the description accepts any text, including empty.
            OutlinedTextField(
                value = projectDesc.value,
                onValueChange = remember { { value: String -> projectDesc.value = value } },
                label = { Text(stringResource(R.string.project_desc_label)) }
            )
        }
    }
}
