/*
 * Room data access for projects, with a recycle bin built on the nullable deletedAt column. Active
 * lists filter deletedAt IS NULL, the bin lists the rest, and getAllProjectsOnce and the backup
 * read return every row. Moving to or restoring from the bin changes only deletedAt. The delete
 * calls remove rows outright, whether trashed or not.
 */
package com.jalvovel.logger.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {

    // 未删除的项目
    @Query("SELECT * FROM projects WHERE deletedAt IS NULL ORDER BY updatedAt DESC")
    fun getAllProjects(): Flow<List<Project>>

    /**
     * An existing id makes REPLACE overwrite that row rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProject(project: Project): Long

    /**
     * Matches by primary key, and updatedAt changes only if the caller set it on the passed
     * object.
     */
    @Update
    suspend fun updateProject(project: Project)

    @Delete
    suspend fun deleteProject(project: Project)

    /**
     * Trashed projects are skipped, and names are not unique, so LIMIT 1 picks one match.
     */
    @Query("SELECT * FROM projects WHERE name = :projectName AND deletedAt IS NULL LIMIT 1")
    suspend fun getProjectByName(projectName: String): Project?

    @Query("SELECT * FROM projects WHERE id = :projectId")
    suspend fun getProjectById(projectId: Long): Project?

    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    suspend fun getAllProjectsOnce(): List<Project>

    // 备份用：全部项目
    @Query("SELECT * FROM projects ORDER BY id")
    suspend fun getAllProjectsForBackup(): List<Project>

    /**
     * Restoring a backup with the same ids overwrites current rows, and the returned ids follow
     * the input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProjects(projects: List<Project>): List<Long>

    /**
     * Also bumps updatedAt, which moves the project to the top of getAllProjects.
     */
    @Query("UPDATE projects SET creator = :creator, updatedAt = :timestamp WHERE id = :projectId")
    suspend fun updateCreator(projectId: Long, creator: String, timestamp: Long = System.currentTimeMillis())

    // --- 回收站 ---

    @Query("UPDATE projects SET deletedAt = :timestamp WHERE id = :projectId")
    suspend fun moveToRecycleBin(projectId: Long, timestamp: Long)

    /**
     * updatedAt is untouched, so the project returns to its former place in the active list.
     */
    @Query("UPDATE projects SET deletedAt = NULL WHERE id = :projectId")
    suspend fun restoreFromRecycleBin(projectId: Long)

    @Query("DELETE FROM projects WHERE id = :projectId")
    suspend fun permanentlyDeleteProject(projectId: Long)

    // 永久删除早于 threshold 放入回收站的项目
    @Query("DELETE FROM projects WHERE deletedAt IS NOT NULL AND deletedAt < :threshold")
    suspend fun permanentlyDeleteOldProjects(threshold: Long)

    /**
     * Most recently trashed first.
     */
    @Query("SELECT * FROM projects WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    fun getDeletedProjects(): Flow<List<Project>>

    @Query("SELECT COUNT(*) FROM projects WHERE deletedAt IS NULL")
    suspend fun getActiveProjectCount(): Int

    @Query("SELECT COUNT(*) FROM projects WHERE deletedAt IS NOT NULL")
    suspend fun getDeletedProjectCount(): Int
}
