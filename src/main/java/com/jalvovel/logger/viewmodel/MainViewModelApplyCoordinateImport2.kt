package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.utils.CoordinateImportPlan

internal suspend fun MainViewModel.applyCoordinateImport2(plan: CoordinateImportPlan): Int {
    val now = System.currentTimeMillis()
    // Every entry gets the same timestamp, replacing whatever time its record carried.
    val records = plan.entries.map { entry -> entry.record.copy(timestamp = now) }
    return app.database.recordDao().insertRecordsAtomically(records)
}
