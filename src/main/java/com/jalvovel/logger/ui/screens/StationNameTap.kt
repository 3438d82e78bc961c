package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Opens the station name editor on a long press.
 * @param stationName Current station name to initialize editor.
 * @param newStationName State object to update dialog input field.
 * @param showEditStationNameDialog State object to show dialog editor.
 */
suspend fun PointerInputScope.detectStationNameTap(
    stationName: String,
    newStationName: MutableState<String>,
    showEditStationNameDialog: MutableState<Boolean>
) {
    // Only long presses are handled. stationName is fixed for this call, so the prefill uses the
    // name passed in when detection started, not one changed later.
    detectTapGestures(
        // Prefill the editor with the current name and show the dialog
        onLongPress = {
            newStationName.value = stationName
            showEditStationNameDialog.value = true
        }
    )
}
