/*
 * Builds the body of an audio-to-text screen as a composable lambda that the caller invokes with
 * padding values, such as those a scaffold passes to its content. A record card sits on top, then
 * at most one status card picked from the caller-owned MutableState holders, then a bottom button
 * row. Every status change is a write to those holders, made here or in the view model's
 * completion callback, so each write recomposes the body. Re-running clears the old result, marks
 * the work as in progress, calls the view model, and on completion clears the flag and stores
 * either the text or an error.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * The expression body returns a lambda rather than emitting UI itself, and every string arrives
 * already resolved, so this function does no resource lookups.
 */
@Composable
internal fun AudioToTextScreenBody(
    record: Record,
    strUnknown: String,
    isTranscribing: MutableState<Boolean>,
    progressMessage: MutableState<String>,
    progressStep: MutableState<Int>,
    errorMessage: MutableState<String?>,
    strUploading: String,
    viewModel: MainViewModel,
    strComplete: String,
    strUnknownError: String,
    transcriptionResult: MutableState<String?>,
    context: Context,
    strCopied: String,
    onBack: () -> Unit
) = @Composable { paddingValues: PaddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The record summary is shown in every state, above whatever status card follows.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    RecordCardContent(record, strUnknown)
                }

                when {
                    isTranscribing.value -> {
                        Card(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            ProgressCardContent(progressMessage, progressStep)
                        }
                    }

                    errorMessage.value != null -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer
                            )
                        ) {
                            // The call returns something that is invoked at once with the card's
                            // content scope as its argument; it is given the same state holders
                            // and strings the re-run button below uses.
                            AudioToTextErrorCardContent(
                                errorMessage,
                                strUploading,
                                viewModel,
                                record,
                                isTranscribing,
                                progressStep,
                                progressMessage,
                                strComplete,
                                strUnknownError,
                                transcriptionResult
                            )(this)
                        }
                    }

                    // The result and the saved notice appear together, and only when not
                    // transcribing and no error is set.
                    transcriptionResult.value != null -> {
                        Card(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            ResultCardContent(context, strCopied, transcriptionResult)
                        }
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        ) {
                            AudioToTextSavedNotice()
                        }
                    }
                }

                // The weighted spacer takes all leftover column height, pushing the button row to
                // the bottom edge.
                Spacer(Modifier.weight(1f))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // With weight 1 the back button fills the row alone, or splits it evenly when
                    // the re-run button is present.
                    Button(
                        onClick = onBack,
                        modifier = Modifier.weight(1f)
                    ) {
                        AudioToTextBackLabel()
                    }

                    // Runs the transcription again, discarding the previous result.
                    if (transcriptionResult.value != null) {
                        // Clearing the result first removes this button and the result card, and
                        // setting isTranscribing makes the progress card take over at step 1 with
                        // the uploading text.
                        Button(
                            onClick = {
                                transcriptionResult.value = null
                                errorMessage.value = null
                                isTranscribing.value = true
                                progressStep.value = 1
                                progressMessage.value = strUploading
                                viewModel.convertAudioToText(record.id) { success, result ->
                                    isTranscribing.value = false
                                    // isTranscribing is already false here, so on failure the
                                    // error branch shows; progressStep keeps its earlier value,
                                    // and a null result falls back to strUnknownError.
                                    if (success) {
                                        transcriptionResult.value = result
                                        progressStep.value = 3
                                        progressMessage.value = strComplete
                                    } else {
                                        errorMessage.value = result ?: strUnknownError
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            AudioToTextReRecognizeLabel()
                        }
                    }
                }
            }
        }
