/*
 * Defines the Room row for one station in a project. Deleting the parent project row cascades to
 * its stations. The unique (project_id, name) index also covers soft-deleted rows, so a name held
 * by a station in the recycle bin cannot be reused in the same project.
 */
package com.jalvovel.logger.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 测站实体类
 */
@Entity(
    tableName = "stations",
    foreignKeys = [
        ForeignKey(
            entity = Project::class,
            parentColumns = ["id"],
            childColumns = ["project_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["project_id"]),
        Index(value = ["name"]),
        Index(value = ["project_id", "name"], unique = true)
    ]
)
/**
 * An instance built without coordinates stores 0.0, 0.0. createdAt and updatedAt each read the
 * clock separately, so they can differ by a millisecond. A null deletedAt marks an active station.
 */
data class Station(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    @ColumnInfo(name = "project_id")
    val projectId: Long,
    
    @ColumnInfo(name = "name")
    val name: String,
    
    @ColumnInfo(name = "sort_order")
    val sortOrder: Int = 0,
    
    @ColumnInfo(name = "latitude")
    val latitude: Double = 0.0,
    
    @ColumnInfo(name = "longitude")
    val longitude: Double = 0.0,

    @ColumnInfo(name = "instrument_type")
    val instrumentType: String? = null,

    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
    
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis(),
    
    /**
     * 删除标记（软删除用）
     * null = 正常测站
     * timestamp = 已删除（待恢复）
     */
    @ColumnInfo(name = "deleted_at")
    val deletedAt: Long? = null
)
