package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.data.StationTagRow
import com.jalvovel.logger.gdst.GdstScanner
import com.jalvovel.logger.viewmodel.DeviceCheckStation

/**
 * 台站巡检列表内容块。
 */
internal fun stationCheckItemContent(
    items: List<DeviceCheckStation>,
    sessionState: MutableState<CheckSession?>,
    stationTags: MutableState<Map<Long, StationTagRow>>,
    scanner: GdstScanner,
    onOpenStation: (Long) -> Unit,
    scanning: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val station = items[index]
    val session = sessionState.value
    val snapshot = session?.found?.get(station.stationId)
    val abnormal = snapshot != null && snapshot.workState !in NORMAL_WORK_STATES
    StationCheckRow(
        station,
        stationTags.value[station.stationId],
        snapshot,
        abnormal,
        station.sns.isNotEmpty(),
        OpenStationClick(scanner, onOpenStation, station, scanning),
    )
}
