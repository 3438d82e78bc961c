/*
 * Exercises the DAOs of the SeismicApp database and StationRepository under Robolectric. The
 * helpers block on Dispatchers.IO for each insert and return the new row id. The tests pass those
 * ids on as parent keys: project ids to stations, and station ids to records and devices. Fields
 * the tests never read are left null.
 */
package com.jalvovel.logger.data

import android.database.sqlite.SQLiteConstraintException
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.repository.StationRepository
import com.jalvovel.logger.utils.FileManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationDaoTest {
    private val db = ApplicationProvider.getApplicationContext<SeismicApp>().database

    private fun project(name: String) = runBlocking(Dispatchers.IO) { db.projectDao().insertProject(Project(name = name, description = null)) }
    private fun station(projectId: Long, name: String) = runBlocking(Dispatchers.IO) { db.stationDao().insertStation(Station(projectId = projectId, name = name)) }
    private fun record(stationId: Long, type: String, time: Long) = runBlocking(Dispatchers.IO) {
        db.recordDao().insertRecord(Record(stationId = stationId, type = type, timestamp = time, filePath = null, textNote = null, latitude = null, longitude = null))
    }

    @Test
    fun stationNamesAreUniquePerProject() {
        val a = project("A")
        val b = project("B")
        station(a, "S1")
        station(b, "S1")
        // Only SQLiteConstraintException is caught. fail throws an AssertionError, which escapes
        // the catch, so a duplicate "S1" in project a that inserts cleanly fails the test. The
        // same name in project b above must succeed.
        try {
            station(a, "S1")
            fail("same name twice in one project")
        } catch (e: SQLiteConstraintException) {
        }
    }

    @Test
    fun stationTagsCountRtkPhotoGpsRecordsAndDevices() = runBlocking(Dispatchers.IO) {
        val p = project("P")
        val s1 = station(p, "S1")
        val s2 = station(p, "S2")
        // s1 gets one RTK_LOCATION, two PHOTO, one LOCATION and a NOTE, which the row expected
        // below counts as rtk 1, photo 2 and gps 1; the NOTE counts nowhere.
        record(s1, "RTK_LOCATION", 1)
        record(s1, "PHOTO", 2)
        record(s1, "PHOTO", 3)
        record(s1, "LOCATION", 4)
        record(s1, "NOTE", 5)
        db.deviceDao().insertDevice(Device(stationId = s1, name = "N1", sn = "123"))
        // s2 has no records or devices but must still get a row, with every count zero.
        val tags = db.stationDao().getStationTags(p).associateBy { it.stationId }
        assertEquals(StationTagRow(s1, rtk = 1, photo = 2, gps = 1, deviceCount = 1), tags[s1])
        assertEquals(StationTagRow(s2, 0, 0, 0, 0), tags[s2])
    }

    @Test
    fun orphanCleanupRemovesOnlyRowsWithoutParent() = runBlocking(Dispatchers.IO) {
        val kept = project("kept")
        val gone = project("gone")
        val keptStation = station(kept, "S1")
        val orphanStation = station(gone, "S1")
        val lostStation = station(kept, "S2")
        record(keptStation, "NOTE", 1)
        record(lostStation, "NOTE", 2)
        val sql = db.openHelper.writableDatabase
        // With foreign keys off, the deletes neither cascade nor fail. This leaves orphanStation
        // without its project and the record on lostStation without its station.
        sql.execSQL("PRAGMA foreign_keys=OFF")
        sql.execSQL("DELETE FROM projects WHERE id = $gone")
        sql.execSQL("DELETE FROM stations WHERE id = $lostStation")
        sql.execSQL("PRAGMA foreign_keys=ON")

        db.stationDao().deleteOrphanStations()
        db.recordDao().deleteOrphanRecords()

        // Only the rows left without a parent go; keptStation and its record stay.
        assertNotNull(db.stationDao().getStationById(keptStation))
        assertNull(db.stationDao().getStationById(orphanStation))
        assertEquals(1, db.recordDao().getAllRecordsByStationOnce(keptStation).size)
        assertEquals(0, db.recordDao().getAllRecordsByStationOnce(lostStation).size)
    }

    @Test
    fun emptyingTheRecycleBinRemovesTheStationsFiles() = runBlocking(Dispatchers.IO) {
        val app = ApplicationProvider.getApplicationContext<SeismicApp>()
        val repo = StationRepository(db.stationDao(), app)
        val p = project("R")
        val s = station(p, "S1")
        val photo = File(FileManager.getMediaDir(app, p, s), "p.jpg").apply { writeText("jpeg") }
        // The photo sits in the station's media directory, and the test expects clearing the bin
        // after the move to remove both the station row and the file.
        repo.moveToRecycleBin(s)
        repo.clearRecycleBin()
        assertNull(db.stationDao().getStationById(s))
        assertFalse(photo.exists())
    }
}
