/*
 * Wraps ProjectDao for project storage and adds two rules of its own. Every update stamps
 * updatedAt with the current time. The recycle bin is time-based: moving a project in passes the
 * current time, and cleanup passes a cutoff thirty days back. The two flows are obtained once when
 * the repository is constructed and shared by every collector of this instance. All other methods
 * forward to a single DAO call unchanged.
 */
package com.jalvovel.logger.repository

import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.ProjectDao

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow

/**
 * 工程仓库：负责工程数据的获取、插入与删除
 */
class ProjectRepository(private val projectDao: ProjectDao) {

    // 获取所有工程的数据流
    val allProjects: Flow<List<Project>> = projectDao.getAllProjects()
    /**
     * Flow over projects in the recycle bin, the counterpart of allProjects.
     */
    val deletedProjects: Flow<List<Project>> = projectDao.getDeletedProjects()

    suspend fun getAllProjectsOnce(): List<Project> {
        return projectDao.getAllProjectsOnce()
    }

    // 插入新工程
    suspend fun insertProject(project: Project): Long {
        // Returns the Long the DAO returns for the new row.
        return projectDao.insertProject(project)
    }

    // 更新工程
    suspend fun updateProject(project: Project) {
        // The caller's object is copied, so it is left unchanged. Any updatedAt the caller set is
        // overwritten with the current time.
        projectDao.updateProject(project.copy(updatedAt = System.currentTimeMillis()))
    }

    // 根据 ID 获取工程
    suspend fun getProjectById(projectId: Long): Project? {
        return projectDao.getProjectById(projectId)
    }

    // 根据工程名称获取工程
    suspend fun getProjectByName(projectName: String): Project? {
        return projectDao.getProjectByName(projectName)
    }

    // 删除工程
    suspend fun deleteProject(project: Project) {
        projectDao.deleteProject(project)
    }

    // 移入回收站
    suspend fun moveToRecycleBin(projectId: Long) {
        // Passes the current time in milliseconds, the same clock used for the cutoff in
        // cleanupOldProjects.
        projectDao.moveToRecycleBin(projectId, System.currentTimeMillis())
    }

    // 从回收站恢复
    suspend fun restoreFromRecycleBin(projectId: Long) {
        // Only the id is passed, with no timestamp.
        projectDao.restoreFromRecycleBin(projectId)
    }

    // 彻底删除工程
    suspend fun permanentlyDeleteProject(projectId: Long) {
        // Takes an id, whereas deleteProject takes the whole entity.
        projectDao.permanentlyDeleteProject(projectId)
    }

    // 清理30天前的过期工程
    suspend fun cleanupOldProjects() {
        // The cutoff is the current time minus 30 × 86,400,000 = 2,592,000,000 ms. For example, a
        // current time of 3,000,000,000,000 gives 2,997,408,000,000.
        val thirtyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
        projectDao.permanentlyDeleteOldProjects(thirtyDaysAgo)
    }

    // 更新创建人
    suspend fun updateCreator(projectId: Long, creator: String) {
        projectDao.updateCreator(projectId, creator)
    }
}
