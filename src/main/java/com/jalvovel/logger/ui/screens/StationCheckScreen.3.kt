package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.StationTagRow
import com.jalvovel.logger.viewmodel.DeviceCheckStation
import com.jalvovel.logger.viewmodel.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun StationCheckScreen(
    onNavigateHome: () -> Unit,
    onNavigateStations: () -> Unit,
    onNavigateSync: () -> Unit,
    onNavigateQuality: () -> Unit,
    onNavigateSettings: () -> Unit,
    viewModel: MainViewModel = hiltViewModel()
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a pending
    // stats load never writes into a disposed screen.
    val scope   = rememberCoroutineScope()

    // Held with remember only, so this state is lost on configuration change.
    var allStations   by remember { mutableStateOf<List<DeviceCheckStation>>(emptyList()) }
    var stationTags   by remember { mutableStateOf<Map<Long, StationTagRow>>(emptyMap()) }
    var session       by remember { mutableStateOf<CheckSession?>(null) }
    var filterTab     by remember { mutableStateOf(0) }
    var scanning      by remember { mutableStateOf(false) }
    var tip           by remember { mutableStateOf("Abre una sesión para verificar el estado") }
    var restoreBanner by remember { mutableStateOf("") }
    var unregisteredCount by remember { mutableStateOf(0) }
    var pendingCsv    by remember { mutableStateOf("") }
    var refreshTick   by remember { mutableStateOf(0) }
    var permissionPendingStart by remember { mutableStateOf(false) }
    var permissionTick by remember { mutableStateOf(0) }

    var pendingResumeSession by remember { mutableStateOf<CheckSession?>(null) }
    var showResumeDialog     by remember { mutableStateOf(false) }

    var showNewRunConfirm    by remember { mutableStateOf(false) }

    // Session close flow: summary text and the per-station records held until confirmed.
    var showFinishDialog       by remember { mutableStateOf(false) }
    var finishSummaryText      by remember { mutableStateOf("") }
    var pendingFinishChanges   by remember { mutableStateOf<Map<Long, List<Record>>>(emptyMap()) }

    var showRestartConfirm     by remember { mutableStateOf(false) }

    // Reloads record count and last-record time for every listed station.
    fun refreshStats() {
        // With no stations there is nothing to query, so no coroutine is started.
        if (allStations.isEmpty()) return
        scope.launch {
            val stats = viewModel.getStationRecordStats(allStations.map { it.stationId })
            // An empty result leaves the list untouched instead of wiping the shown counts.
            if (stats.isNotEmpty()) {
                // The list is read again after the suspending call, so stations added or changed
                // meanwhile are kept; only count and last record are replaced, and stations
                // missing from the result stay as they were.
                allStations = allStations.map { st ->
                    stats[st.stationId]?.let { (count, last) ->
                        st.copy(recordCount = count, lastRecord = last)
                    } ?: st
                }
            }
        }
    }
}
