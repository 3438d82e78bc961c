package com.jalvovel.logger.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.utils.ProjectImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val app: SeismicApp = application as SeismicApp
    internal val recordRepository: RecordRepository = app.recordRepository

    private fun normalizeProjectName(raw: String?): String {
        val s = raw.orEmpty()
        // 全角转半角（全角 ASCII 字符与全角空格）
        val half = buildString(s.length) {
            s.forEach { ch ->
                val code = ch.code
                val conv = when (code) {
                    in 0xFF01..0xFF5E -> (code - 0xFEE0).toChar()
                    0x3000 -> ' '
                    else -> ch
                }
                append(conv)
            }
        }
        // A null or blank name gives "". Trimming and lowercasing come after the width conversion,
        // so a full-width space is trimmed too.
        return half.trim().lowercase()
    }

    private suspend fun scanProjectNameFromZip(zipUri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            val inputStream = app.contentResolver.openInputStream(zipUri) ?: return@withContext null
            val zipInputStream = java.util.zip.ZipInputStream(inputStream)
            var entry: java.util.zip.ZipEntry?

            while (zipInputStream.nextEntry.also { entry = it } != null) {
                // Only the first entry with this exact name at the archive root is read. readBytes
                // stops at the end of that entry, not the end of the archive.
                if (entry?.name == "project_info.json") {
                    val content = zipInputStream.readBytes()
                    val json = org.json.JSONObject(String(content, Charsets.UTF_8))
                    zipInputStream.close()
                    inputStream.close()
                    // Falls back to the default name when the key is absent. A zip without the
                    // entry, or one that fails to parse, yields null.
                    return@withContext json.optString("projectName", "导入的项目")
                }
                zipInputStream.closeEntry()
            }

            zipInputStream.close()
            inputStream.close()
            null
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "扫描项目名称失败", e)
            null
        }
    }

    private suspend fun scanProjectDescriptionFromZip(zipUri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            val inputStream = app.contentResolver.openInputStream(zipUri) ?: return@withContext null
            val zipInputStream = java.util.zip.ZipInputStream(inputStream)
            var entry: java.util.zip.ZipEntry?

            while (zipInputStream.nextEntry.also { entry = it } != null) {
                if (entry?.name == "project_info.json") {
                    val content = zipInputStream.readBytes()
                    val json = org.json.JSONObject(String(content, Charsets.UTF_8))
                    zipInputStream.close()
                    inputStream.close()
                    // Returns null when the description key is absent.
                    return@withContext json.optString("description", null)
                }
                zipInputStream.closeEntry()
            }

            zipInputStream.close()
            inputStream.close()
            null
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "扫描项目描述失败", e)
            null
        }
    }

    /**
     * 导入测站包并写入指定 projectId
     */
    fun importStation(
        zipUri: Uri,
        targetProjectId: Long,
        onImportComplete: (ProjectImporter.ImportResult) -> Unit
    ) {
        viewModelScope.launch {
            importStationBody(targetProjectId, this@MainViewModel, zipUri, onImportComplete)
        }
    }

    fun convertAudioToText(recordId: Long, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            convertAudioToTextBody(recordId, this@MainViewModel, onResult)
        }
    }

    // 仅删除位于 App 私有目录、且未被其它记录引用的媒体文件
    private suspend fun deleteRecordFileIfOwned(record: Record) {
        val path = record.filePath ?: return
        if (path.isBlank()) return
        try {
            // Any exception, including from canonicalisation, is only logged and the file is left
            // in place.
            val file = java.io.File(path).canonicalFile
            if (!file.exists() || file.isDirectory) return

            // Runs before the directory check, so a file shared with another record is kept even
            // when it lies inside app storage. The raw stored path is compared here, not the
            // canonical one.
            if (recordRepository.isFileReferencedByOther(path, record.id)) {
                Log.d("MainViewModel", "媒体文件仍被其它记录引用，跳过删除: $path")
                return
            }

            val roots = listOfNotNull(
                app.filesDir,
                app.cacheDir,
                app.getExternalFilesDir(null)
            ).map { it.canonicalFile }

            // Both sides are canonical, so ".." segments and symlinks are resolved before this
            // prefix test. A separator is appended so a sibling such as "/data/files2/x" does not
            // match the root "/data/files".
            val inside = roots.any { root ->
                val rp = root.absolutePath.trimEnd(java.io.File.separatorChar)
                file.absolutePath.startsWith(rp + java.io.File.separator)
            }
            if (!inside) {
                Log.w("MainViewModel", "拒绝删除非 App 私有目录文件: $path")
                return
            }

            if (file.delete()) {
                Log.d("MainViewModel", "已删除媒体文件: $path")
            } else {
                Log.w("MainViewModel", "媒体文件删除失败: $path")
            }
        } catch (e: Exception) {
            Log.w("MainViewModel", "媒体文件删除异常: ${e.message}")
        }
    }

    /**
     * 导航目标
     */
    sealed class NavigationTarget {
        object None : NavigationTarget()
        data class AudioToText(val recordId: Long) : NavigationTarget()
    }

    /**
     * 项目统计信息
     */
    data class ProjectStats(
        val stationCount: Int = 0,
        val recordCount: Int = 0,
        val locatedStations: List<Station> = emptyList()
    )

}
