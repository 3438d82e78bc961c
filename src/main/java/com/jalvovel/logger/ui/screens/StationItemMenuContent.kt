/*
 * Builds the items of a station's three-dot dropdown menu. The map, copy and share entries appear
 * only when MapNavigator reports that the station has a location, while export, rename, instrument
 * selection and delete always appear. Every handler closes the menu by setting showMenu to false.
 * Rename and instrument selection open dialogs through the caller's state holders, and export and
 * delete call back into the caller.
 */
package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.utils.MapNavigator

/**
 * Closes the menu before running the export callback, so the menu is already dismissed when the
 * export starts.
 */
private fun exportStationFromMenu(onExportStation: () -> Unit, showMenu: MutableState<Boolean>) {
    showMenu.value = false
    onExportStation()
}

/** 构建单个站点条目的三点菜单项。 */
@Composable
internal fun ColumnScope.StationItemMenuContent(
    station: Station,
    onExportStation: () -> Unit,
    onDelete: () -> Unit,
    context: Context,
    showMenu: MutableState<Boolean>,
    newName: MutableState<String>,
    showRenameDialog: MutableState<Boolean>,
    showInstrumentDialog: MutableState<Boolean>
) {
            // When hasLocation rejects the coordinates, all three location actions are left out,
            // so none of them can be chosen for a station without a location.
            if (MapNavigator.hasLocation(station.latitude, station.longitude)) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.management_map_button)) },
                    onClick = {
                        showMenu.value = false
                        MapNavigator.showNavigation(context, station.latitude, station.longitude, station.name)
                    }
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.asr_copy)) },
                    onClick = {
                        showMenu.value = false
                        MapNavigator.copyCoordinates(context, station.latitude, station.longitude, station.name)
                    }
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.sensor_monitor_share)) },
                    onClick = {
                        showMenu.value = false
                        MapNavigator.shareCoordinates(context, station.latitude, station.longitude, station.name)
                    }
                )
            }
            // Keying remember on onExportStation keeps the same click lambda across recompositions
            // until the callback itself changes.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.station_export)) },
                onClick = remember(onExportStation) {
                    {
                        exportStationFromMenu(onExportStation, showMenu)
                    }
                }
            )
            // Rename fills the text state with the current station name before it opens the
            // dialog. The handler is remembered per station, so a different station produces a
            // handler that uses that station's name.
            @Suppress("AssignedValueIsNeverRead")
            DropdownMenuItem(
                text = { Text(stringResource(R.string.rename)) },
                onClick = remember(station) {
                    {
                        newName.value = station.name
                        showRenameDialog.value = true
                        showMenu.value = false
                    }
                }
            )
            // This handler is remembered without a key, so it is created once and keeps the state
            // holders it captured on first composition.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.management_select_instrument)) },
                onClick = remember {
                    {
                        showInstrumentDialog.value = true
                        showMenu.value = false
                    }
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.management_delete_single), color = Color.Red) },
                onClick = remember(onDelete) {
                    {
                        // Delete runs before the menu closes, which is the reverse of the order
                        // that export uses.
                        onDelete()
                        showMenu.value = false
                    }
                }
            )
}
