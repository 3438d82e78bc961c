/*
 * Checks two import rule sets. A coordinate CSV is parsed, its columns are picked from the header
 * names, and its rows are sorted into matched entries, unmatched names, duplicates and invalid
 * rows. A ProjectImporter on the real database refuses a zip with an entry that leads out through
 * '..', or one without project_info.json, and leaves the project without stations.
 */
package com.jalvovel.logger.utils

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.repository.DeviceRepository
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {

    @Test
    fun coordinateCsvPicksColumnsMatchesNamesAndSortsOutBadRows() {
        // The BOM is dropped, ';' separates fields, and both CRLF and LF end rows. Data rows from
        // 0: POS1, "pos 02", POS1 again, X, POS3 with abc, POS4 with latitude 95.
        val csv = "\uFEFF点号;经度;纬度\r\nPOS1;120.5;30.25\n\"pos 02\";121;31\nPOS1;1;1\nX;1;1\nPOS3;abc;1\nPOS4;10;95\n"
        val table = CoordinateCsvImporter.parse(csv.toByteArray(), "a.csv")!!
        assertEquals(listOf("点号", "经度", "纬度"), table.headers)
        // The result is (name, latitude, longitude) = (0, 2, 1): latitude is in column 2 and
        // longitude in column 1. The same order is passed to buildPlan.
        assertEquals(Triple(0, 2, 1), CoordinateCsvImporter.autoSelectColumns(table))
        assertFalse(CoordinateCsvImporter.isRowValid(table, 5, 2, 1)) // latitude 95
        val stations = listOf(1L to "POS1", 2L to "POS02", 3L to "POS3", 4L to "POS4")

        // With loose matching on, "pos 02" still finds POS02 and is marked loose, while POS1
        // matches exactly.
        val loose = CoordinateCsvImporter.buildPlan(table, "RTK_LOCATION", stations, 0, 2, 1, 5L, true)
        assertEquals(listOf(1L to false, 2L to true), loose.entries.map { it.stationId to it.loose })
        assertEquals(listOf(30.25, 120.5), loose.entries[0].record.let { listOf(it.latitude, it.longitude) })
        assertEquals("RTK_LOCATION", loose.entries[0].record.type)
        assertEquals(listOf("X"), loose.unmatched)
        // The second POS1 row is listed as a duplicate and the first one is used.
        assertEquals(listOf("POS1"), loose.duplicates)
        // Rows 4 (longitude abc) and 5 (latitude 95) are invalid. Neither becomes an entry or an
        // unmatched name.
        assertEquals(listOf(4, 5), loose.invalidRows)

        val strict = CoordinateCsvImporter.buildPlan(table, "LOCATION", stations, 0, 2, 1, 5L, false)
        assertEquals(listOf(1L), strict.entries.map { it.stationId })
        // With strict matching "pos 02" finds no station and is listed with X, in file order.
        assertEquals(listOf("pos 02", "X"), strict.unmatched)
        // Input holding only whitespace gives null instead of an empty table.
        assertNull(CoordinateCsvImporter.parse(" \n".toByteArray(), "empty.csv"))
    }

    @Test
    fun importerRefusesZipsItDidNotWrite() = runBlocking(Dispatchers.IO) {
        val app = ApplicationProvider.getApplicationContext<SeismicApp>()
        val db = app.database
        val importer = ProjectImporter(
            app, ProjectRepository(db.projectDao()), StationRepository(db.stationDao(), app),
            RecordRepository(db.recordDao()), DeviceRepository(db.deviceDao()), ProgressManager()
        )
        val projectId = db.projectDao().insertProject(Project(name = "T", description = null))
        // Every entry gets the same small JSON body. The file name carries the entry count, so the
        // two zips do not overwrite each other.
        fun zip(vararg entries: String) = File(app.cacheDir, "z${entries.size}.zip").also { f ->
            ZipOutputStream(f.outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write("{\"name\":\"S\"}".toByteArray()) } }
        }
        val slip = zip("project_info.json", "stations/1_S/station.json", "../evil.txt")
        val noInfo = zip("stations/1_S/station.json")
        for (f in listOf(slip, noInfo)) {
            // Both zips must fail under MERGE.
            val result = importer.importProject(Uri.fromFile(f), projectId, ProjectImporter.ConflictStrategy.MERGE)
            assertFalse(result.success)
        }
        // A zip without project info cannot even be scanned, and neither import may leave stations
        // in the project.
        assertNull(importer.scanZipInfo(Uri.fromFile(noInfo)))
        assertTrue(db.stationDao().getStationsOnce(projectId).isEmpty())
    }
}
