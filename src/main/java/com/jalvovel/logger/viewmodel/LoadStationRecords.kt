package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.data.Record

/** One-shot load of all records for a station */
suspend fun MainViewModel.loadStationRecords(stationId: Long): List<Record> =
    recordRepository.getAllRecordsOnce(stationId)
