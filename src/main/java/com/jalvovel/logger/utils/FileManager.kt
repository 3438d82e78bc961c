/*
 * Resolves and lazily creates the app's on-disk layout: a root directory, under it
 * projects/{projectId}/stations/{stationId}/media for per-station recordings, plus an avatars
 * folder and the database file. Each directory getter builds on the one above it, so asking for a
 * media directory also tries to create the project and station levels. Media files are only named
 * here with a timestamp; nothing is written to them.
 */
package com.jalvovel.logger.utils

import java.io.File
import android.content.Context

object FileManager {

    private fun getRootDir(context: Context): File {
        // When StorageManager.getBaseDir returns null, everything is placed under the app's
        // internal files directory instead.
        return StorageManager.getBaseDir(context) ?: context.filesDir  // 无可用基础目录时回退到应用内部存储
    }

    fun getProjectDir(context: Context, projectId: Long): File {
        val dir = File(getRootDir(context), "projects/$projectId")
        if (!dir.exists()) {
            // mkdirs also creates any missing parent levels, so a fresh root gets its projects
            // folder in the same call.
            dir.mkdirs()
            android.util.Log.d("FileManager", "Project dir: ${dir.absolutePath}")
        }
        return dir
    }

    fun getStationDir(context: Context, projectId: Long, stationId: Long): File {
        val dir = File(getProjectDir(context, projectId), "stations/$stationId")
        if (!dir.exists()) {
            dir.mkdirs()
            android.util.Log.d("FileManager", "Station dir: ${dir.absolutePath}")
        }
        return dir
    }

    fun getMediaDir(context: Context, projectId: Long, stationId: Long): File {
        val dir = File(getStationDir(context, projectId, stationId), "media")
        if (!dir.exists()) {
            dir.mkdirs()
            android.util.Log.d("FileManager", "Media dir: ${dir.absolutePath}")
        }
        return dir
    }

    fun getAvatarFile(context: Context): File {
        val dir = File(getRootDir(context), "avatars")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "avatar.jpg")
    }

    // 递归删除站点文件夹
    fun deleteStationDir(context: Context, projectId: Long, stationId: Long) {
        // Going through getStationDir recreates the folder if it is absent, so deleting a station
        // that never had files still ends in a successful delete.
        val stationDir = getStationDir(context, projectId, stationId)
        android.util.Log.d("FileManager", "Deleting station dir: ${stationDir.absolutePath}")
        val deleted = stationDir.deleteRecursively()
        if (deleted) {
            android.util.Log.d("FileManager", "Station dir deleted")
        } else {
            android.util.Log.w("FileManager", "Station dir delete failed")
        }
    }

    fun createVideoFile(context: Context, projectId: Long, stationId: Long): File {
        val dir = getMediaDir(context, projectId, stationId)
        // Names have one-second resolution, so two calls within the same second for the same
        // station return the same path.
        val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
        val file = File(dir, "VID_$ts.mp4")
        android.util.Log.d("FileManager", "Video file: ${file.absolutePath}")
        return file
    }

    fun createAudioFile(context: Context, projectId: Long, stationId: Long): File {
        val dir = getMediaDir(context, projectId, stationId)
        val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
        val file = File(dir, "AUD_$ts.m4a")
        android.util.Log.d("FileManager", "Audio file: ${file.absolutePath}")
        return file
    }

    // 获取数据库文件（位于根目录下）
    fun getDatabaseFile(context: Context): File {
        val dir = getRootDir(context)
        if (!dir.exists()) dir.mkdirs()
        // Only the path is returned; the database file itself is not created here.
        return File(dir, "seismic_db")
    }
}
