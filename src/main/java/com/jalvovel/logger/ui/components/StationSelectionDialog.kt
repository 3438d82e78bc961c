/*
 * Shows a modal dialog where the user ticks any subset of the given stations and gets back their
 * ids. The selection lives only in a remembered snapshot list of ids inside this composable. The
 * checkboxes, the count line, the select-all and clear buttons and the confirm button all read and
 * write that one list, and they recompose when it changes. Nothing leaves the dialog until
 * confirm, which passes a copy of the ids. Cancel or an outside dismissal calls onDismiss and
 * drops the selection.
 */
package com.jalvovel.logger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Station

/**
 * The selection starts empty each time the dialog enters composition, because remember keeps the
 * list only while the dialog stays composed.
 */
@Composable
fun StationSelectionDialog(
    stations: List<Station>,
    onConfirm: (List<Long>) -> Unit,
    onDismiss: () -> Unit
) {
    // Use a mutable state list to track selected stations
    val selectedStationIds = remember { mutableStateListOf<Long>() }
    
    // Tapping outside the dialog or pressing back calls the same onDismiss as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (selectedStationIds.isNotEmpty()) {
                        // toList hands the caller a copy, so later taps cannot change what was
                        // confirmed. The ids come in the order they were added, not in station
                        // order.
                        onConfirm(selectedStationIds.toList())
                    }
                },
                enabled = selectedStationIds.isNotEmpty()
            ) {
                Text(text = stringResource(R.string.confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.cancel))
            }
        },
        title = {
            Text(
                text = stringResource(R.string.station_select_title),
                style = MaterialTheme.typography.headlineSmall
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Select All / Deselect All options
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the selected count against the total, for example 2 and 5 for two
                    // ticked out of five stations. The two numbers fill the string resource's
                    // format arguments in that order.
                    Text(
                        text = stringResource(
                            R.string.station_select_count,
                            selectedStationIds.size,
                            stations.size
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row {
                        // Clearing before adding all the ids keeps each id once, so with three
                        // stations the list holds exactly three ids whatever was ticked before.
                        TextButton(
                            onClick = {
                                selectedStationIds.clear()
                                selectedStationIds.addAll(stations.map { it.id })
                            }
                        ) {
                            Text(text = stringResource(R.string.station_select_all))
                        }
                        TextButton(
                            onClick = {
                                selectedStationIds.clear()
                            }
                        ) {
                            Text(text = stringResource(R.string.station_select_none))
                        }
                    }
                }
                
                Divider()
                
                // Station list with checkboxes
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                ) {
                    // Each row's checked state is a membership test on the id list, so a station
                    // shows as ticked whenever its id is present, including right after select
                    // all.
                    items(stations) { station ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = station.id in selectedStationIds,
                                onCheckedChange = { checked ->
                                    if (checked) {
                                        // This branch runs only when an unticked box is tapped, so
                                        // the id is not yet in the list and is added once.
                                        selectedStationIds.add(station.id)
                                    } else {
                                        // Unticking removes this station's id, which lowers the
                                        // count line and disables confirm if it was the last one.
                                        selectedStationIds.remove(station.id)
                                    }
                                }
                            )
                            Text(text = station.name)
                        }
                    }
                }
            }
        }
    )
}
