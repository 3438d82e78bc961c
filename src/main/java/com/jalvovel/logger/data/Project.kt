package com.jalvovel.logger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A Project — a top-level grouping of stations.
 */
@Entity(tableName = "projects")
data class Project(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val description: String?,
    val creator: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    // 删除时间：null 表示未放入回收站
    val deletedAt: Long? = null
)
