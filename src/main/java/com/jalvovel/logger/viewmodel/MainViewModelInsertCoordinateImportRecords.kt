package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.utils.CoordinateImportPlan

internal suspend fun MainViewModel.insertCoordinateImportRecords(plan: CoordinateImportPlan): Int {
    val now = System.currentTimeMillis()
    // Every entry gets the same timestamp, replacing whatever time its record carried.
    val records = plan.entries.map { entry -> entry.record.copy(timestamp = now) }
    val inserted = app.database.recordDao().insertRecordsAtomically(records)
    // Each matched station takes its coordinate too, as a GPS or RTK save does.
    records.forEach { r ->
        if (r.latitude != null && r.longitude != null) stationRepository.updateStationCoordinates(r.stationId, r.latitude, r.longitude)
    }
    return inserted
}
