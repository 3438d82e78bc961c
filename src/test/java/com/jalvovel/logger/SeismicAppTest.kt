package com.jalvovel.logger

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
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
        db.query("PRAGMA foreign_keys").use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
    }
}
