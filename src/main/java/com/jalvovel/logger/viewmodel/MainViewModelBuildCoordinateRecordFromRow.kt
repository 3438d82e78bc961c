/*
 * Wraps CoordinateCsvImporter.buildSingleStationRecord for one CSV row matched to one station. It
 * returns the importer's nullable record as is.
 */
package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.data.Record
import com.jalvovel.logger.utils.CoordinateCsvImporter
import com.jalvovel.logger.utils.CsvTable

internal suspend fun MainViewModel.buildCoordinateRecordFromRow(
        table: CsvTable,
        rowIndex: Int,
        stationId: Long,
        latColumnIndex: Int,
        lonColumnIndex: Int,
        type: String
    ): Record? {
        // importedAt is read at call time, so each row built gets its own timestamp.
        return CoordinateCsvImporter.buildSingleStationRecord(
            table = table,
            rowIndex = rowIndex,
            stationId = stationId,
            latColumnIndex = latColumnIndex,
            lonColumnIndex = lonColumnIndex,
            type = type,
            importedAt = System.currentTimeMillis()
        )
    }
