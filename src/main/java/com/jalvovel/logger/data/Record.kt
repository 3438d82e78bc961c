/*
 * Room entity for the records table, where each row belongs to one station; RESTRICT stops a
 * station row from being deleted while records still reference it, and content_hash gets a
 * non-unique index for lookups.
 */
package com.jalvovel.logger.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index rejects a second record with the same station, type and timestamp.
 */
@Entity(
    tableName = "records",
    foreignKeys = [
        ForeignKey(
            entity = Station::class,
            parentColumns = ["id"],
            childColumns = ["stationId"],
            onDelete = ForeignKey.RESTRICT
        )
    ],
    indices = [
        Index(value = ["stationId", "type", "timestamp"], unique = true),
        Index(value = ["content_hash"], unique = false, name = "index_records_content_hash")
    ]
)
data class Record(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val stationId: Long,
    val type: String,
    val timestamp: Long = System.currentTimeMillis(),
    val filePath: String?,
    val textNote: String?,
    val latitude: Double?,
    val longitude: Double?,
    val instrumentType: String? = null,
    val meta: String? = null,
    @ColumnInfo(name = "content_hash")
    val contentHash: String? = null
)
