/*
 * Checks that starting the app opens its database in WAL journal mode with foreign keys enforced.
 */
package com.jalvovel.logger

import android.database.sqlite.SQLiteConstraintException
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.data.Station
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeismicAppTest {
    @Test
    fun appStartsAndOpensTheDatabaseInWalWithForeignKeys() {
        val app = ApplicationProvider.getApplicationContext<SeismicApp>()
        val db = app.database.openHelper.writableDatabase
        db.query("PRAGMA journal_mode").use { it.moveToFirst(); assertEquals("wal", it.getString(0).lowercase()) }
        try {
            // A fresh database has no project 42, so this insert must fail with a constraint
            // exception. Any other exception fails the test.
            runBlocking(Dispatchers.IO) { app.database.stationDao().insertStation(Station(projectId = 42, name = "S1")) }
            fail("a station without its project must be refused")
        } catch (e: SQLiteConstraintException) {
        }
    }
}
