/*
 * Shows the failure state of an audio-to-text conversion and lets the user retry it, reading and
 * writing `MutableState` holders that the caller passes in and shares. The retry button clears the
 * error, marks work in progress and calls `MainViewModel.convertAudioToText` for the record. Its
 * callback then sets either the transcription result and the final progress step, or a new error
 * message.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

import com.jalvovel.logger.R
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.viewmodel.MainViewModel

// Card content shown when transcription failed; the button retries the conversion.
class AudioToTextErrorCardContent(private val errorMessage: MutableState<String?>, private val strUploading: String, private val viewModel: MainViewModel, private val record: Record, private val isTranscribing: MutableState<Boolean>, private val progressStep: MutableState<Int>, private val progressMessage: MutableState<String>, private val strComplete: String, private val strUnknownError: String, private val transcriptionResult: MutableState<String?>) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = stringResource(R.string.asr_failed),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.titleMedium,
          )
          Spacer(modifier = Modifier.height(8.dp))
          // The `!!` requires `errorMessage` to be non-null whenever this content is composed, so
          // the caller must show it only after an error has been recorded.
          Text(
            text = errorMessage.value!!,
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
          )
          Spacer(modifier = Modifier.height(16.dp))
          // The error is cleared and progress is set to step 1 with the uploading text before the
          // request starts, so the UI shows work in progress at once.
          Button(
            onClick = { 
              errorMessage.value = null
              isTranscribing.value = true
              progressStep.value = 1
              progressMessage.value = strUploading
              viewModel.convertAudioToText(
                  recordId = record.id,
                  onResult = { success, result ->
                    isTranscribing.value = false
                    if (success) {
                      // On success, progress goes straight to step 3; this class never sets step
                      // 2.
                      transcriptionResult.value = result
                      progressStep.value = 3
                      progressMessage.value = strComplete
                    } else {
                      // A null failure result falls back to `strUnknownError`, so `errorMessage`
                      // is non-null again and the `!!` above holds when this card is shown.
                      errorMessage.value = result ?: strUnknownError
                    }
                  },
              )
             },
          ) { Text(text = stringResource(R.string.asr_retry)) }
        }
  }
}
