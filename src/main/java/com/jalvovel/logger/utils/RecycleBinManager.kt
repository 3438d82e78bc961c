/*
 * Purges soft-deleted stations whose deletedAt is more than thirty days old. The work runs on a
 * fire-and-forget IO coroutine, so cleanupOldStations returns at once.
 */
package com.jalvovel.logger.utils

import android.content.Context

import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.StationDao

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class RecycleBinManager(
    private val context: Context,
    private val stationDao: StationDao
) {
    fun cleanupOldStations() {
        CoroutineScope(Dispatchers.IO).launch {
            val thirtyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
            // Records first (their RESTRICT key blocks the station delete), then files, then the rows.
            val recordDao = (context.applicationContext as SeismicApp).database.recordDao()
            for (station in stationDao.getDeletedStations().first()) {
                // Stations with a null deletedAt are skipped, and so are those deleted within the
                // window. For example, a station deleted 31 days ago is purged and one deleted 29
                // days ago is kept.
                if ((station.deletedAt ?: continue) >= thirtyDaysAgo) continue
                recordDao.deleteRecordsByStation(station.id)
                FileManager.deleteStationDir(context, station.projectId, station.id)
            }
            // The row delete uses the same cutoff and runs only after each station's records and
            // files are gone.
            stationDao.permanentlyDeleteOldStations(thirtyDaysAgo)
        }
    }
}
