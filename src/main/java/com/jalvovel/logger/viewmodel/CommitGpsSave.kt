/*
 * Turns a GPS fix into a text note, then refreshes the station's existing location record or adds
 * a new one, and finally writes the same coordinates onto the station itself.
 */
package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.data.Record

/** Saves or updates the location record for a station and writes coordinates */
suspend fun MainViewModel.commitGpsSaveTask(req: GpsSaveRequest) {
    val locationText = "N${req.lat}, E${req.lon} 精度${"%.1f".format(req.accuracy)}米"
    
    // Reusing the found record through copy keeps its id and other fields while replacing its
    // timestamp, note and coordinates.
    val locationRecord = recordRepository.getLocationRecordByStation(req.stationId)
    if (locationRecord != null) {
        recordRepository.updateRecord(
            locationRecord.copy(
                timestamp = System.currentTimeMillis(),
                textNote = locationText,
                latitude = req.lat, longitude = req.lon
            )
        )
    } else {
        addRecord(Record(
            stationId = req.stationId, type = "LOCATION",
            timestamp = System.currentTimeMillis(), filePath = null,
            textNote = locationText, latitude = req.lat, longitude = req.lon
        ))
    }
    // Write coordinates back to the station
    stationRepository.updateStationCoordinates(req.stationId, req.lat, req.lon)
}
