package com.jalvovel.logger.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A physical field instrument inside a station — a SmartSolo, a UGL unit, etc.
 */
@Entity(
    tableName = "devices",
    foreignKeys = [
        ForeignKey(
            entity = Station::class,
            parentColumns = ["id"],
            childColumns = ["stationId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("stationId"), Index(value = ["sn", "model"])]
)
/**
 * SN is not unique. The (sn, model) index only speeds lookups, so one SN can sit in several
 * stations or twice in one, and findDeviceBySn then returns an arbitrary match.
 */
data class Device(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    /** Owning station. Cascade: deleting station deletes its devices. */
    val stationId: Long,
    /** Display name (e.g. "Sensor 01"). */
    val name: String,
    /** Instrument serial / SN. */
    val sn: String,
    /** Instrument model (e.g. "SmartSolo IGU-16"). */
    val model: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val lastSeenAt: Long = 0L,
    /** Last known status snapshot — human-readable. */
    val lastStatus: String = ""
)
