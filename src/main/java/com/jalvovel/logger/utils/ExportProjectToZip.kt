/*
 * Builds one ZIP archive in the app cache that holds a whole project: a validated
 * project_info.json, an index.html overview, the creator's avatar when its file exists, and one
 * exported section per selected station. The work runs on the IO dispatcher. Each phase reports to
 * the optional progressManager as a numbered step before it begins. Every entry goes into the same
 * ZipOutputStream, so the order of entries follows the order of the calls.
 */
package com.jalvovel.logger.utils

import android.util.Base64
import android.util.Log
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ProjectExporter"

/**
 * 【导出整个项目】
 * 将所有选中的台站导出到一个ZIP文件中
 * 
 * @param stations 台站列表
 * @param projectName 项目名称
 * @param projectDescription 项目描述
 * @param creator 创建者
 * @param avatarPath 创建者头像路径（可选）
 * @return 导出文件对象
 */
suspend fun ProjectExporter.exportProjectToZip(
    stationIds: List<Long>?,
    stations: List<Station>,
    projectName: String,
    projectDescription: String,
    creator: String,
    avatarPath: String?,
    getRecordsCallback: suspend (Long) -> List<com.jalvovel.logger.data.Record>,
    getDevicesCallback: suspend (Long) -> List<com.jalvovel.logger.data.Device>
): File = withContext(Dispatchers.IO) {
    // 过滤台站
    val stationsToExport = if (stationIds != null) {
        // A null stationIds exports every station. An empty list exports none and leaves only the
        // two project steps.
        stations.filter { it.id in stationIds }
    } else {
        stations
    }
    
    // 统计总步骤数：项目描述JSON(1) + 项目总览HTML(1) + 每个台站(N)
    val totalSteps = 2 + stationsToExport.size
    // The step count must match the update calls below. Step 1 is the JSON, step 2 is the HTML and
    // station i takes step 3 + i, so three stations give totalSteps 5 and the last update is step
    // 5.
    progressManager?.start(
        totalSteps = totalSteps,
        initialMessage = "正在准备导出项目...",
        operationType = "export"
    )
    
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    // The file name is the sanitized project name plus a timestamp to the second, so exports made
    // in different seconds get distinct files.
    val zipFileName = "${sanitizeFileName(projectName)}_${timestamp}.zip"
    val zipFile = File(context.cacheDir, zipFileName)
    
    Log.d(TAG, "【项目导出】📦 开始导出项目: $projectName")
    Log.d(TAG, "【项目导出】台站数量: ${stationsToExport.size}")
    
    // zipFile is the last expression inside use, so the stream is closed and the archive finished
    // before the file is returned.
    ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
        try {
            progressManager?.update(1, "正在生成项目描述JSON...")
            // 生成项目JSON信息
            Log.d(TAG, "【项目导出】正在生成项目描述JSON...")
            val projectJson = generateProjectJson(
                projectName = projectName,
                projectDescription = projectDescription,
                creator = creator,
                stations = stationsToExport
            )
            
            // ⚠️ 验证项目JSON完整性
            validateJson("project_info.json", projectJson)
            
            addToZip(zos, "project_info.json", projectJson)
            Log.d(TAG, "【项目导出】✅ 项目描述JSON已生成")
            
            // 加载头像（如果提供）
            val avatarBase64 = avatarPath?.let { path ->
                val file = File(path)
                // The avatar is read into a JPEG data URI that is embedded in the overview and
                // passed to every station export. A missing file yields null rather than an error.
                if (file.exists()) {
                    "data:image/jpeg;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                } else null
            }
            
            progressManager?.update(2, "正在生成项目总览HTML...")
            // 生成项目总览HTML
            Log.d(TAG, "【项目导出】正在生成项目总览HTML...")
            val projectHtml = generateProjectHtml(
                projectName = projectName,
                projectDescription = projectDescription,
                creator = creator,
                avatarBase64 = avatarBase64,
                stations = stationsToExport
            )
            addToZip(zos, "index.html", projectHtml)
            Log.d(TAG, "【项目导出】✅ 项目总览HTML已生成")
            
            // 添加头像文件
            if (avatarPath != null) {
                val avatarFile = File(avatarPath)
                if (avatarFile.exists()) {
                    // The raw avatar.jpg entry is checked for existence again, under the same
                    // condition as the embedded copy.
                    addToZip(zos, "avatar.jpg", avatarFile)
                    Log.d(TAG, "【项目导出】✅ 头像已添加")
                }
            }
            
            // 逐个导出台站
            Log.d(TAG, "【项目导出】正在导出${stationsToExport.size}个台站...")
            stationsToExport.forEachIndexed { index, station ->
                val stepNum = 3 + index  // 从第3步开始
                progressManager?.update(stepNum, "正在导出: ${station.name} (${index + 1}/${stationsToExport.size})")
                Log.d(TAG, "【项目导出】[\$((${index + 1})/${stationsToExport.size})] 正在导出: ${station.name}")
                // Stations are written one after another into the shared stream. A failure in any
                // station aborts the whole export through the catch below.
                exportStationToZip(
                    zos = zos,
                    station = station,
                    avatarBase64 = avatarBase64,
                    getRecordsCallback = getRecordsCallback,
                    getDevicesCallback = getDevicesCallback
                )
            }
            
            progressManager?.complete("项目导出成功")
            Log.d(TAG, "【项目导出】✅✅✅ 项目导出成功: ${zipFile.absolutePath}")
            
        } catch (e: Exception) {
            // On any failure the progress is cancelled, deletion of the partial archive is
            // attempted, and the exception is rethrown, so the caller receives no file.
            progressManager?.cancel()
            // 清理失败的ZIP文件
            try { zipFile.delete() } catch (_: Exception) {}
            Log.e(TAG, "【项目导出】❌ 项目导出失败: ${e.message}", e)
            throw e
        }
        
        zipFile
    }
}
