/*
 * Reads a project ZIP in two ways: as a quick preview that streams the entries without unpacking
 * them, or as a full import into a given project. The import first copies the ZIP into a cache
 * folder and unpacks it. It then walks each station folder in name order and matches it by name
 * against the target project. Records are skipped when they match an existing record's identity
 * (station, type, time) or their SHA-256 content hash matches one in the same station. Devices are
 * skipped when a matching SN or name already exists. Progress goes to progressManager throughout,
 * and the cache folder is deleted whatever the outcome.
 */
package com.jalvovel.logger.utils

import android.content.Context
import android.net.Uri
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.repository.DeviceRepository
import com.jalvovel.logger.repository.ProjectRepository
import com.jalvovel.logger.repository.RecordRepository
import com.jalvovel.logger.repository.StationRepository
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 项目导入器：读回 ProjectExporter 写出的 ZIP（结构见 ProjectExporter）。
 * 同名台站按 StationPolicy 合并或跳过；记录按 (台站, 类型, 时间) 与内容哈希去重，
 * 同一 ZIP 导入同一项目两次不会新增任何内容。
 */
class ProjectImporter(
    private val context: Context,
    private val projectRepository: ProjectRepository,
    private val stationRepository: StationRepository,
    private val recordRepository: RecordRepository,
    private val deviceRepository: DeviceRepository,
    private val progressManager: ProgressManager
) {
    /** 导入同名项目时：合并到已有项目，或新建副本 */
    enum class ProjectPolicy { MERGE_EXISTING, CREATE_COPY }

    /** 目标项目中已有同名台站时：合并记录，或跳过该台站 */
    enum class StationPolicy { MERGE, SKIP }

    /** 记录冲突：合并（重复记录跳过） */
    enum class ConflictStrategy { MERGE }

    /**
     * 导入结果；importedProfiles 为设备档案数。scanZipInfo 的预览也用它：
     * importedStations/importedProfiles 为 ZIP 中的台站/设备数。
     */
    data class ImportResult(
        val success: Boolean,
        val importedStations: Int,
        val importedProfiles: Int,
        val errorMessage: String?,
        val projectName: String? = null,
        val creator: String? = null,
        val exportTime: String? = null,
        val stationNames: List<String> = emptyList(),
        val recordCount: Int = 0,
        val mediaCount: Int = 0,
        val skippedStations: Int = 0,
        val addedStations: Int = 0,
        val mergedStations: Int = 0,
        val addedRecords: Int = 0,
        val dedupSkipped: Int = 0,
        val hasAvatar: Boolean = false,
        val isMergedIntoExistingProject: Boolean = false
    )

    /** 读取 ZIP 的预览信息；不是项目 ZIP（缺 project_info.json）或无法读取时返回 null */
    suspend fun scanZipInfo(uri: Uri): ImportResult? = withContext(Dispatchers.IO) {
        /**
         * Any exception, such as malformed JSON or a station.json without "name", makes the whole
         * preview null instead of a partial result.
         */
        try {
            // This stays null unless an entry named project_info.json is met. The check after the
            // loop relies on that.
            var info: JSONObject? = null
            val names = mutableListOf<String>()
            var records = 0
            var devices = 0
            var media = 0
            var avatar = false
            // The entries are read in stream order. readBytes inside the loop returns only the
            // current entry's data, so nothing is unpacked to disk.
            ZipInputStream(context.contentResolver.openInputStream(uri) ?: return@withContext null).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val name = entry.name
                    when {
                        // If the ZIP holds more than one project_info.json, the last one read
                        // wins.
                        name == "project_info.json" -> info = JSONObject(zis.readBytes().toString(Charsets.UTF_8))
                        name == "avatar.jpg" -> avatar = true
                        // This matches a path such as "stations/A/station.json". Each match adds
                        // one name, even if two stations share a name.
                        name.startsWith("stations/") && name.endsWith("/station.json") -> {
                            val s = JSONObject(zis.readBytes().toString(Charsets.UTF_8))
                            names += s.getString("name")
                            // These are totals over all stations. A missing array counts as 0.
                            records += s.optJSONArray("records")?.length() ?: 0
                            devices += s.optJSONArray("devices")?.length() ?: 0
                        }
                        // This counts every file under a media folder, whether or not a record
                        // names it. For example, "stations/A/media/x.jpg" counts as one.
                        name.startsWith("stations/") && name.contains("/media/") && !entry.isDirectory -> media++
                    }
                    entry = zis.nextEntry
                }
            }
            // project_info.json may appear anywhere in the ZIP, because its presence is checked
            // only after every entry has been read.
            val p = info ?: return@withContext null
            // In positional order, importedStations is the number of station.json entries and
            // importedProfiles is the device total.
            ImportResult(
                true, names.size, devices, null,
                projectName = p.optString("projectName", null),
                creator = p.optString("creator", null),
                exportTime = p.optString("exportTime", null),
                stationNames = names.sorted(),
                recordCount = records,
                mediaCount = media,
                hasAvatar = avatar
            )
        } catch (e: Exception) {
            android.util.Log.e("ProjectImporter", "扫描ZIP失败: ${e.message}", e)
            null
        }
    }

    /**
     * Returns success with counts, or a failed result carrying the exception message. Failures are
     * never thrown to the caller.
     */
    suspend fun importProject(
        zipUri: Uri,
        targetProjectId: Long,
        conflictStrategy: ConflictStrategy,
        stationPolicy: StationPolicy = StationPolicy.MERGE
    ): ImportResult = withContext(Dispatchers.IO) {
        // The folder name takes the current time in milliseconds, so each run gets its own folder.
        val temp = File(context.cacheDir, "import_${System.currentTimeMillis()}")
        try {
            // This first phase has a total of 1. It is replaced by the per-station phase once the
            // station folders are known.
            progressManager.start(1, "正在读取导入文件...", "import")
            temp.mkdirs()
            val zip = File(temp, "import.zip")
            // A null input stream makes the ?.use chain null, and the elvis operator throws. The
            // catch block turns that into a failed result.
            context.contentResolver.openInputStream(zipUri)?.use { input ->
                zip.outputStream().use { input.copyTo(it) }
            } ?: throw IllegalStateException("无法读取导入文件")
            val root = File(temp, "content")
            // Entries with absolute paths or ".." segments are refused before anything is written.
            BackupManager.unzipSafe(zip, root)
            // Only the file's presence is checked here. Its content is never read during import.
            if (!File(root, "project_info.json").isFile) throw IllegalStateException("不是有效的项目文件：缺少 project_info.json")

            val avatar = File(root, "avatar.jpg")
            val hasAvatar = avatar.isFile
            // An avatar in the ZIP replaces the app's avatar file outright.
            if (hasAvatar) avatar.copyTo(FileManager.getAvatarFile(context), overwrite = true)

            // Only subfolders holding a station.json are imported, sorted by folder name so the
            // order is fixed. With no stations folder, the list is empty and the import succeeds
            // with zero counts.
            val stationDirs = File(root, "stations").listFiles()
                ?.filter { File(it, "station.json").isFile }?.sortedBy { it.name }.orEmpty()
            progressManager.start(stationDirs.size, "正在导入台站...", "import")
            var added = 0
            var merged = 0
            var skipped = 0
            var addedRecords = 0
            var dedup = 0
            var addedDevices = 0
            stationDirs.forEachIndexed { index, dir ->
                val json = JSONObject(File(dir, "station.json").readText())
                val name = json.getString("name")
                progressManager.update(index + 1, "正在导入: $name (${index + 1}/${stationDirs.size})")
                // Matching is by name within the target project only.
                val existing = stationRepository.getStationByName(targetProjectId, name)
                // Under SKIP, neither the station's records nor its devices are imported.
                if (existing != null && stationPolicy == StationPolicy.SKIP) {
                    skipped++
                    return@forEachIndexed
                }
                // Under MERGE the existing id is reused. A new station gets latitude and longitude
                // 0.0 when they are absent, and the current time when createdAt is absent.
                val stationId = existing?.id ?: stationRepository.insertStation(
                    Station(
                        projectId = targetProjectId,
                        name = name,
                        latitude = json.optDouble("latitude", 0.0),
                        longitude = json.optDouble("longitude", 0.0),
                        instrumentType = json.optString("instrumentType", null),
                        createdAt = json.optLong("createdAt", System.currentTimeMillis())
                    )
                )
                if (existing != null) merged++ else added++

                val records = json.optJSONArray("records") ?: JSONArray()
                for (i in 0 until records.length()) {
                    val r = records.getJSONObject(i)
                    val type = r.getString("type")
                    // A record without "type" or "timestamp" throws here, which ends the whole
                    // import in the catch block.
                    val timestamp = r.getLong("timestamp")
                    // Only the file name is taken, so a record can name nothing outside its own media folder.
                    val media = r.optString("file", null)?.let { File(dir, "media/" + File(it).name) }?.takeIf { it.isFile }
                    // Without a media file, the hash covers only the JSON fields.
                    val hash = contentHash(r, media)
                    // The identity check wins even when the content differs. An older record
                    // without a hash gets this one filled in, so later content-hash lookups can
                    // find it.
                    val same = recordRepository.getRecordByIdentity(stationId, type, timestamp)
                    if (same != null) {
                        if (same.contentHash == null) recordRepository.updateContentHash(same.id, hash)
                        dedup++
                        continue
                    }
                    // A hash match counts as a duplicate only when the matched record belongs to
                    // this same station.
                    if (recordRepository.getRecordByContentHash(hash)?.stationId == stationId) {
                        dedup++
                        continue
                    }
                    // A clash on the file name adds a counter prefix. For example, if x.jpg and
                    // 1_x.jpg already exist, the copy becomes 2_x.jpg.
                    val filePath = media?.let {
                        val mediaDir = FileManager.getMediaDir(context, targetProjectId, stationId)
                        var target = File(mediaDir, it.name)
                        var n = 1
                        while (target.exists()) target = File(mediaDir, "${n++}_${it.name}")
                        it.copyTo(target).absolutePath
                    }
                    val id = recordRepository.insertRecord(
                        Record(
                            stationId = stationId,
                            type = type,
                            timestamp = timestamp,
                            filePath = filePath,
                            textNote = r.optString("textNote", null),
                            latitude = if (r.has("latitude")) r.getDouble("latitude") else null,
                            longitude = if (r.has("longitude")) r.getDouble("longitude") else null,
                            instrumentType = r.optString("instrumentType", null),
                            meta = r.optString("meta", null),
                            contentHash = hash
                        )
                    )
                    // An insert that returns -1 is counted as a duplicate, not as an added record.
                    if (id != -1L) addedRecords++ else dedup++
                }

                val devices = json.optJSONArray("devices") ?: JSONArray()
                for (i in 0 until devices.length()) {
                    val d = devices.getJSONObject(i)
                    // A device without "sn" gets an empty SN, and its name then defaults to that
                    // empty SN.
                    val sn = d.optString("sn", "")
                    val deviceName = d.optString("name", sn)
                    // A blank SN falls back to matching by name. A matched device is left exactly
                    // as it is, not updated.
                    val known = if (sn.isNotBlank()) deviceRepository.findBySn(stationId, sn)
                    else deviceRepository.findByName(stationId, deviceName)
                    if (known != null) continue
                    deviceRepository.insertDevice(
                        Device(
                            stationId = stationId,
                            name = deviceName,
                            sn = sn,
                            model = d.optString("model", ""),
                            createdAt = d.optLong("createdAt", System.currentTimeMillis()),
                            lastSeenAt = d.optLong("lastSeenAt", 0L),
                            lastStatus = d.optString("lastStatus", "")
                        )
                    )
                    // This counts only newly inserted devices, summed over all stations.
                    addedDevices++
                }
            }
            progressManager.complete("导入完成")
            // Skipped stations are left out of importedStations, and importedProfiles counts only
            // new devices.
            ImportResult(
                true, added + merged, addedDevices, null,
                skippedStations = skipped,
                addedStations = added,
                mergedStations = merged,
                addedRecords = addedRecords,
                dedupSkipped = dedup,
                hasAvatar = hasAvatar
            )
        } catch (e: Exception) {
            android.util.Log.e("ProjectImporter", "导入失败: ${e.message}", e)
            // The progress phase is cancelled so the failure does not leave it running.
            progressManager.cancel()
            ImportResult(false, 0, 0, e.message)
        } finally {
            // This removes the copied ZIP and the unpacked content. Media files already copied
            // into the project's media folder stay.
            temp.deleteRecursively()
        }
    }

    /** 记录内容哈希：类型、时间、文字、坐标、元数据与媒体文件内容 */
    private fun contentHash(r: JSONObject, media: File?): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The fields are hashed in this fixed order, each followed by "|". A missing key
        // contributes "null|". For example, type NOTE with timestamp 1000 and nothing else gives
        // "NOTE|1000|null|null|null|null|".
        for (key in listOf("type", "timestamp", "textNote", "latitude", "longitude", "meta")) {
            md.update("${r.opt(key)}|".toByteArray(Charsets.UTF_8))
        }
        // The file is fed to the digest in buffer-sized chunks, so a large file is never loaded
        // whole.
        media?.inputStream()?.use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // This yields 64 lowercase hex characters: two for each of the 32 SHA-256 bytes.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
