package com.jalvovel.logger.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The added column is nullable, so existing projects get a NULL creator.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE projects ADD COLUMN creator TEXT")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS makes each index creation harmless if the index is already there; these
        // three records indexes are dropped along with the table in the 9 to 10 rebuild.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_records_timestamp ON records(timestamp)")
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_records_type ON records(type)")
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_records_isHidden ON records(isHidden)")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_stations_createdAt ON stations(createdAt)")
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_stations_deletedAt ON stations(deletedAt)")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite needs a default to add a NOT NULL column, so existing stations read 0.0, 0.0
        // until they are updated.
        database.execSQL("ALTER TABLE stations ADD COLUMN latitude REAL NOT NULL DEFAULT 0.0")
        database.execSQL("ALTER TABLE stations ADD COLUMN longitude REAL NOT NULL DEFAULT 0.0")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE stations ADD COLUMN instrumentType TEXT")
        database.execSQL("ALTER TABLE records ADD COLUMN instrumentType TEXT")
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE records ADD COLUMN meta TEXT")
    }
}

val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Deleting a station deletes its devices through the cascade, and the unique index rejects
        // two devices with the same name on one station.
        database.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stationId` INTEGER NOT NULL, `name` TEXT NOT NULL, `sn` TEXT NOT NULL, `model` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastSeenAt` INTEGER NOT NULL, `lastStatus` TEXT NOT NULL, FOREIGN KEY(`stationId`) REFERENCES `stations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_devices_stationId` ON `devices` (`stationId`)")
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_devices_stationId_name` ON `devices` (`stationId`, `name`)")
    }
}

val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite's ALTER TABLE cannot add a foreign key, so records is rebuilt in four steps:
        // create, copy, drop, rename. Columns left out of the copy list, such as isHidden, which
        // was indexed in 3 to 4, are not kept.
        database.execSQL("CREATE TABLE IF NOT EXISTS `records_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stationId` INTEGER NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `filePath` TEXT, `textNote` TEXT, `latitude` REAL, `longitude` REAL, `instrumentType` TEXT, `meta` TEXT, FOREIGN KEY(`stationId`) REFERENCES `stations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        database.execSQL("INSERT INTO `records_new` (`id`,`stationId`,`type`,`timestamp`,`filePath`,`textNote`,`latitude`,`longitude`,`instrumentType`,`meta`) SELECT `id`,`stationId`,`type`,`timestamp`,`filePath`,`textNote`,`latitude`,`longitude`,`instrumentType`,`meta` FROM `records`")
        database.execSQL("DROP TABLE `records`")
        database.execSQL("ALTER TABLE `records_new` RENAME TO `records`")
        // Dropping the old table also dropped its indexes, so after this step stationId is the
        // only indexed column on records.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_records_stationId` ON `records` (`stationId`)")
    }
}

val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(database: SupportSQLiteDatabase) {
        val hasUpdatedAt = database.query("PRAGMA table_info(projects)").use { c ->
            var existsCol = false
            val nameIndex = c.getColumnIndex("name")
            while (c.moveToNext()) {
                if (nameIndex >= 0 && c.getString(nameIndex) == "updatedAt") {
                    existsCol = true
                    break
                }
            }
            existsCol
        }
        if (!hasUpdatedAt) {
            database.execSQL("ALTER TABLE projects ADD COLUMN updatedAt INTEGER")
        }
        // Backfills only rows that are still NULL; for example, a project with createdAt 500 and
        // no updatedAt gets updatedAt 500. Rows already set keep their value.
        database.execSQL("UPDATE projects SET updatedAt = createdAt WHERE updatedAt IS NULL")
    }
}

val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing records get a NULL contentHash.
        database.execSQL("ALTER TABLE records ADD COLUMN contentHash TEXT")
    }
}

@Database(
    entities = [
        Project::class,
        Station::class,
        Device::class,
        Record::class
    ],
    version = 12,
    exportSchema = true
)
/**
 * Room generates the implementation, and each DAO accessor returns a DAO bound to this instance.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
    abstract fun stationDao(): StationDao
    abstract fun recordDao(): RecordDao
    abstract fun deviceDao(): DeviceDao

    companion object {
        /**
         * Ten steps, each one version apart, forming an unbroken chain from 2 to 12.
         */
        val MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9,
            MIGRATION_9_10,
            MIGRATION_10_11,
            MIGRATION_11_12
        )
    }
}
