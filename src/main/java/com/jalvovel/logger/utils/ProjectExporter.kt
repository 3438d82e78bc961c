/*
 * Writes a project and its stations into a ZIP archive with simple HTML pages. exportProject
 * delegates to the exportProjectToZip extension, which calls the internal helpers in order:
 * project JSON, validation, project HTML, then exportStationToZip once per station. Every station
 * path comes from stationFolder, so the folders listed in project_info.json and linked from
 * index.html match the entries written later. language is read by t and also recorded in
 * project_info.json. context and progressManager are internal so that the extension can use them.
 */
package com.jalvovel.logger.utils

import android.content.Context
import android.text.TextUtils
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 项目导出器：把项目及其台站写成一个 ZIP（正文见 ExportProjectToZip.kt）。
 *
 * ZIP 结构（ProjectImporter 按此读回）：
 *   project_info.json、index.html、avatar.jpg（可选）
 *   stations/<台站ID>_<台站名>/station.json（台站字段 + records + devices）
 *   stations/<台站ID>_<台站名>/index.html
 *   stations/<台站ID>_<台站名>/media/<文件名>（记录的媒体文件）
 *
 * @param language "en" 导出英文页面，其他导出中文
 */
class ProjectExporter(
    internal val context: Context,
    internal val progressManager: ProgressManager?,
    private val language: String
) {

    /** stationIds 为 null 时导出全部台站 */
    suspend fun exportProject(
        projectId: Long,
        projectName: String,
        projectDescription: String,
        creator: String,
        avatarPath: String?,
        stations: List<Station>,
        getRecordsCallback: suspend (Long) -> List<Record>,
        getDevicesCallback: suspend (Long) -> List<Device>,
        stationIds: List<Long>?
    ): File = exportProjectToZip(
        stationIds, stations, projectName, projectDescription, creator, avatarPath,
        getRecordsCallback, getDevicesCallback
    )

    /**
     * Each run of path-unsafe characters or whitespace becomes one underscore, then underscores at
     * the ends are trimmed. For example, My Proj/01 gives My_Proj_01, and a name made only of such
     * characters gives project.
     */
    internal fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_').ifEmpty { "project" }

    /**
     * The station id prefix keeps folders distinct when two names sanitize to the same text. For
     * example, id 7 named A B gives stations/7_A_B.
     */
    private fun stationFolder(station: Station) = "stations/${station.id}_${sanitizeFileName(station.name)}"

    /**
     * Reads the local time at each call, so the JSON and HTML timestamps of one export can differ.
     */
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    /**
     * Only the exact value en selects English.
     */
    private fun t(zh: String, en: String) = if (language == "en") en else zh

    /**
     * Null text is encoded as an empty string.
     */
    private fun esc(s: String?) = TextUtils.htmlEncode(s.orEmpty())

    internal fun generateProjectJson(
        projectName: String,
        projectDescription: String,
        creator: String,
        stations: List<Station>
    ): String = JSONObject().apply {
        put("projectName", projectName)
        put("description", projectDescription)
        put("creator", creator)
        put("exportTime", now())
        put("language", language)
        // Station entries keep the order of the stations list.
        put("stations", JSONArray(stations.map { s ->
            JSONObject().put("name", s.name).put("folder", stationFolder(s))
                .put("latitude", s.latitude).put("longitude", s.longitude)
        }))
    }.toString(2)

    /** project_info.json 须是可解析的 JSON 对象且带项目名，否则抛出异常中止导出 */
    internal fun validateJson(name: String, json: String) {
        // A parse error and a missing projectName key both count as invalid.
        val ok = try { JSONObject(json).has("projectName") } catch (_: Exception) { false }
        if (!ok) throw IllegalStateException("$name 无效")
    }

    internal fun addToZip(zos: ZipOutputStream, name: String, content: String) {
        // Each entry is closed before returning, so a caller can open the next entry directly.
        // ZipOutputStream rejects a second entry with the same name.
        zos.putNextEntry(ZipEntry(name))
        zos.write(content.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }

    internal fun addToZip(zos: ZipOutputStream, name: String, file: File) {
        zos.putNextEntry(ZipEntry(name))
        // use closes only the file's input stream; the ZIP stream stays open for later entries.
        file.inputStream().use { it.copyTo(zos) }
        zos.closeEntry()
    }

    /**
     * The body goes in without escaping, so callers escape any text they put into it. The title is
     * escaped in both places it appears.
     */
    private fun page(title: String, avatarBase64: String?, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>" +
            (avatarBase64?.let { "<img src=\"$it\" width=\"64\" height=\"64\">" } ?: "") +
            "<h1>${esc(title)}</h1>$body</body></html>"

    /**
     * Links are relative to the archive root, where this page is written as index.html.
     * Coordinates are written as raw numbers.
     */
    internal fun generateProjectHtml(
        projectName: String,
        projectDescription: String,
        creator: String,
        avatarBase64: String?,
        stations: List<Station>
    ): String = page(
        projectName, avatarBase64,
        "<p>${esc(projectDescription)}</p><p>${t("创建者：", "Creator: ")}${esc(creator)}</p>" +
            "<p>${t("导出时间：", "Exported: ")}${now()}</p><table border=\"1\"><tr><th>${t("台站", "Station")}</th>" +
            "<th>${t("纬度", "Latitude")}</th><th>${t("经度", "Longitude")}</th></tr>" +
            stations.joinToString("") { s ->
                "<tr><td><a href=\"${stationFolder(s)}/index.html\">${esc(s.name)}</a></td>" +
                    "<td>${s.latitude}</td><td>${s.longitude}</td></tr>"
            } + "</table>"
    )

    /** 写入一个台站：station.json、index.html 与各记录的媒体文件 */
    internal suspend fun exportStationToZip(
        zos: ZipOutputStream,
        station: Station,
        avatarBase64: String?,
        getRecordsCallback: suspend (Long) -> List<Record>,
        getDevicesCallback: suspend (Long) -> List<Device>
    ) {
        val folder = stationFolder(station)
        // Records and devices are fetched through the callbacks once per station, inside the
        // export's IO context.
        val records = getRecordsCallback(station.id)
        val devices = getDevicesCallback(station.id)
        // 同一文件只写一次；不同文件重名时加记录 ID 前缀
        val mediaNames = HashMap<String, String>()
        val recordsJson = JSONArray()
        for (r in records) {
            // Only paths that point to an existing regular file are exported. For any other path
            // mediaName stays null, and org.json leaves the file key out when put gets null.
            val file = r.filePath?.let { File(it) }?.takeIf { it.isFile }
            val mediaName = file?.let {
                mediaNames.getOrPut(it.absolutePath) {
                    // The map is keyed by absolute path, so two records pointing at one file share
                    // a single entry. A different file with a name already taken gets the record
                    // id prefix. For example, /a/x.jpg and then /b/x.jpg from record 9 give x.jpg
                    // and 9_x.jpg.
                    val n = if (it.name in mediaNames.values) "${r.id}_${it.name}" else it.name
                    // Media entries are written during this loop, before the folder's station.json
                    // and index.html.
                    addToZip(zos, "$folder/media/$n", it)
                    n
                }
            }
            recordsJson.put(JSONObject().apply {
                put("type", r.type)
                put("timestamp", r.timestamp)
                put("textNote", r.textNote)
                put("latitude", r.latitude)
                put("longitude", r.longitude)
                put("instrumentType", r.instrumentType)
                put("meta", r.meta)
                // The path is relative to the station folder.
                put("file", mediaName?.let { "media/$it" })
            })
        }
        val stationJson = JSONObject().apply {
            put("name", station.name)
            put("latitude", station.latitude)
            put("longitude", station.longitude)
            put("instrumentType", station.instrumentType)
            put("createdAt", station.createdAt)
            put("records", recordsJson)
            put("devices", JSONArray(devices.map { d ->
                JSONObject().put("name", d.name).put("sn", d.sn).put("model", d.model)
                    .put("createdAt", d.createdAt).put("lastSeenAt", d.lastSeenAt).put("lastStatus", d.lastStatus)
            }))
        }
        addToZip(zos, "$folder/station.json", stationJson.toString(2))
        // Media links look names up in mediaNames, so a record gets a link only when its file was
        // added above. Each row formats its timestamp in the local time zone.
        addToZip(zos, "$folder/index.html", page(
            station.name, avatarBase64,
            "<p>${t("坐标：", "Coordinates: ")}${station.latitude}, ${station.longitude}</p><table border=\"1\">" +
                records.joinToString("") { r ->
                    val media = r.filePath?.let { mediaNames[File(it).absolutePath] }?.let { "<a href=\"media/$it\">$it</a>" } ?: ""
                    "<tr><td>${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(r.timestamp))}</td>" +
                        "<td>${esc(r.type)}</td><td>${esc(r.textNote)}</td><td>$media</td></tr>"
                } + "</table><ul>" + devices.joinToString("") { "<li>${esc(it.name)} · ${esc(it.sn)} · ${esc(it.model)}</li>" } + "</ul>"
        ))
    }
}
