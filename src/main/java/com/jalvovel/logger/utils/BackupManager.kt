/*
 * Copies the app database, every file under filesDir, the shared preference XML files and the
 * avatar into a zip with a JSON manifest, and puts them back from such a zip. backupToUri builds
 * the zip in the cache with buildBackupZip and streams it to a content URI. restoreFromUri copies
 * the URI into the cache and extracts it with unzipSafe. It then checks the manifest and database,
 * saves a pre-restore snapshot with buildBackupZip, and overwrites the database, media, prefs and
 * avatar, rolling back from the snapshot if an exception occurs. Progress goes to callbacks as a
 * 0..1 fraction with a message. restartApp relaunches the launch activity and ends the process.
 */
package com.jalvovel.logger.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.jalvovel.logger.SeismicApp
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BackupManager {

    /**
     * Cache zips use ZIP_PREFIX. Snapshots in filesDir use RESTORE_PREFIX, which
     * collectBackupFiles skips so a snapshot never ends up inside a later backup.
     */
    private const val ZIP_PREFIX = "seislog-backup-"
    private const val RESTORE_PREFIX = "pre-restore-"
    /**
     * Written into the manifest as dbSchemaVersion; restore rejects any larger value, while a
     * manifest without the field reads as 0 and passes.
     */
    private const val CURRENT_SCHEMA = 12
    /**
     * Only names the file given to getDatabasePath; inside the zip the database is always the
     * entry db/seislog.db.
     */
    private const val DB_NAME = "seismic_db"

    /**
     * Local time to the second, so two calls in the same second give the same name; callers copy
     * with overwrite = true.
     */
    internal fun timestamp(): String =
        java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())

    /**
     * Builder progress is scaled into 0..0.95, so a builder value of 0.5 shows as 0.475. A null
     * output stream returns a failure, and the finally block still removes the cache zip on that
     * path.
     */
    suspend fun backupToUri(
        context: Context,
        uri: Uri,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): Result = withContext(Dispatchers.IO) {
        var zip: File? = null
        try {
            onProgress(0f, "正在备份数据库与媒体…")
            zip = buildBackupZip(context) { p, msg -> onProgress(p * 0.95f, msg) }
            onProgress(0.96f, "正在写入备份文件…")
            context.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(zip).use { input -> input.copyTo(out) }
            } ?: return@withContext Result(false, "无法写入目标文件")
            onProgress(1f, "备份完成")
            // The cache zip is deleted below, so the result carries no file.
            Result(true, "备份完成")
        } catch (e: Exception) {
            Result(false, "备份失败：${e.message}", null)
        } finally {
            zip?.delete()
        }
    }

    /**
     * Returns a zip in cacheDir that the caller must delete. Throws IllegalStateException when the
     * database file is missing, and may throw on any I/O error. Entry order is database, media,
     * prefs, avatar, then manifest.
     */
    internal fun buildBackupZip(
        context: Context,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): File {
        // The application object must be SeismicApp, or this cast throws ClassCastException.
        val app = context.applicationContext as SeismicApp
        val db = app.database

        try {
            // Checkpoint the WAL into the main file and truncate it, so copying only seislog's
            // main database file still captures committed pages. The pragma returns a row, so it
            // runs as a query. A failed checkpoint is ignored and the file is copied as is.
            db.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
        } catch (_: Exception) {}

        val dbFile = app.getDatabasePath(DB_NAME)
        if (!dbFile.exists()) throw IllegalStateException("数据库文件不存在")

        val filesDir = context.filesDir

        val mediaFiles = collectBackupFiles(filesDir)

        val prefsDir = File(context.dataDir, "shared_prefs")
        // A missing prefs directory gives null and is treated as empty. Sorting by name keeps
        // entry order stable between runs.
        val prefsFiles = (prefsDir.listFiles { f -> f.isFile && f.name.endsWith(".xml") } ?: emptyArray())
            .sortedBy { it.name }

        val customAvatar = UserPreferences(context).getAvatarPath()
        // A non-empty custom path takes priority over the FileManager default. Either one is
        // packed only if it exists and is a regular file.
        val avatarFile = if (!customAvatar.isNullOrEmpty()) File(customAvatar) else FileManager.getAvatarFile(context)
        val hasAvatar = avatarFile.exists() && avatarFile.isFile

        // One step per media file, the database, each prefs file, the optional avatar, and the
        // manifest. For example, 3 media, 2 prefs and an avatar give 8 steps, so the database step
        // reports 1/8 = 0.125.
        val total = mediaFiles.size + 1 + prefsFiles.size + (if (hasAvatar) 1 else 0) + 1
        var done = 0
        fun report(msg: String) {
            done++
            onProgress((done.toFloat() / total).coerceIn(0f, 1f), msg)
        }

        val tmp = File(context.cacheDir, "backup_${System.currentTimeMillis()}")
        tmp.mkdirs()
        val zip = File(context.cacheDir, "$ZIP_PREFIX${timestamp()}.zip")
        ZipOutputStream(FileOutputStream(zip)).use { zos ->
            zos.putNextEntry(ZipEntry("db/seislog.db"))
            FileInputStream(dbFile).use { it.copyTo(zos) }
            zos.closeEntry()
            report("正在备份: 数据库")

            var mediaIdx = 0
            for (f in mediaFiles) {
                // Paths relative to filesDir with '/' separators, so restore writes each file back
                // to the same place under filesDir.
                val relative = f.relativeTo(filesDir).path.replace(File.separatorChar, '/')
                zos.putNextEntry(ZipEntry("media/$relative"))
                FileInputStream(f).use { it.copyTo(zos) }
                zos.closeEntry()
                mediaIdx++
                report("正在备份媒体: ${f.name} ($mediaIdx/${mediaFiles.size})")
            }

            for (pf in prefsFiles) {
                zos.putNextEntry(ZipEntry("prefs/${pf.name}"))
                FileInputStream(pf).use { it.copyTo(zos) }
                zos.closeEntry()
                report("正在备份设置: ${pf.name}")
            }

            if (hasAvatar) {
                zos.putNextEntry(ZipEntry("avatar/avatar.jpg"))
                FileInputStream(avatarFile).use { it.copyTo(zos) }
                zos.closeEntry()
                report("正在备份头像")
            }

            // The counts come from queries on the live database, and stations with a deleted_at
            // value are not counted. filesCount adds 2 for the database and the manifest.
            val manifest = JSONObject().apply {
                put("appVersion", "1.1.5")
                put("versionCode", 7)
                put("schemaVersion", 1)
                put("prefsIncluded", true)
                put("filesCount", mediaFiles.size + prefsFiles.size + (if (hasAvatar) 1 else 0) + 2)
                put("dbSchemaVersion", CURRENT_SCHEMA)
                put("createdAt", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date()))
                put("projectCount", count(db, "SELECT COUNT(*) FROM projects"))
                put("stationCount", count(db, "SELECT COUNT(*) FROM stations WHERE deleted_at IS NULL"))
                put("recordCount", count(db, "SELECT COUNT(*) FROM records"))
                put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            }
            zos.putNextEntry(ZipEntry("manifest.json"))
            // Indented JSON text, encoded by toByteArray as UTF-8.
            zos.write(manifest.toString(2).toByteArray())
            zos.closeEntry()
            report("正在生成 manifest")
        }
        try { tmp.deleteRecursively() } catch (_: Exception) {}
        return zip
    }

    /**
     * Depth-first walk that keeps regular files only. A directory whose listFiles returns null is
     * skipped without error.
     */
    private fun collectBackupFiles(root: File): List<File> {
        val out = ArrayList<File>()
        fun walk(dir: File) {
            dir.listFiles()?.forEach { f ->
                if (f.isDirectory) walk(f)
                else {
                    // Pre-restore snapshots are left out of backups
                    if (f.name.startsWith(RESTORE_PREFIX) && f.name.endsWith(".zip")) return@forEach
                    out.add(f)
                }
            }
        }
        walk(root)
        return out
    }

    /**
     * Counts regular files recursively, not directories, which matches the number of onFile calls
     * made by copyDirectoryWithProgress over the same tree.
     */
    internal fun countFiles(dir: File): Int {
        var count = 0
        dir.listFiles()?.forEach { f -> count += if (f.isDirectory) countFiles(f) else 1 }
        return count
    }

    /**
     * Reads the first column of the first row, or 0 when the query returns no rows.
     */
    private fun count(db: com.jalvovel.logger.data.AppDatabase, sql: String): Int =
        db.openHelper.readableDatabase.query(sql).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Validation returns failures before any current data is touched. An exception after the
     * snapshot exists triggers a rollback. On success, Result.file is the snapshot.
     */
    suspend fun restoreFromUri(
        context: Context,
        uri: Uri,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext as SeismicApp
        val temp = File(context.cacheDir, "restore_${System.currentTimeMillis()}")
        var preRestore: File? = null
        try {
            temp.mkdirs()
            onProgress(0.01f, "正在读取备份…")
            val zipLocal = File(context.cacheDir, "restore_input_${System.currentTimeMillis()}.zip")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(zipLocal).use { out -> input.copyTo(out) }
            } ?: return@withContext Result(false, "无法读取备份文件")

            // Used only for progress. If the zip can't be opened here the count is 0, and
            // extraction runs without progress reports.
            val totalEntries = try { ZipFile(zipLocal).use { it.size() } } catch (_: Exception) { 0 }
            var unzipped = 0
            unzipSafe(zipLocal, temp) { _, name ->
                unzipped++
                if (totalEntries > 0) {
                    // Maps extraction to 0.05..0.50; for example, entry 4 of 10 gives 0.05 + 0.45
                    // × 4 / 10 = 0.23.
                    onProgress(
                        0.05f + 0.45f * unzipped / totalEntries,
                        "正在解压备份: $name ($unzipped/$totalEntries)"
                    )
                }
            }
            zipLocal.delete()

            val manifestFile = File(temp, "manifest.json")
            if (!manifestFile.exists()) return@withContext Result(false, "备份缺少 manifest.json")
            val manifest = JSONObject(manifestFile.readText())
            val backupSchema = manifest.optInt("dbSchemaVersion", 0)
            if (backupSchema > CURRENT_SCHEMA) {
                return@withContext Result(false, "备份来自更新版本（schema $backupSchema > $CURRENT_SCHEMA），无法恢复")
            }

            val backupDb = File(temp, "db/seislog.db")
            // Anything under 100 bytes is rejected, since that is shorter than the SQLite file
            // header alone.
            if (!backupDb.exists() || backupDb.length() < 100L) return@withContext Result(false, "备份中数据库文件无效")

            onProgress(0.52f, "正在创建恢复前快照…")
            // Taken from the current state while the database is still open, so the WAL checkpoint
            // in buildBackupZip still runs.
            val z = buildBackupZip(context)
            val dst = File(context.filesDir, "$RESTORE_PREFIX${timestamp()}.zip")
            z.copyTo(dst, overwrite = true)
            z.delete()
            preRestore = dst

            onProgress(0.56f, "正在替换数据库…")
            // The database is closed before its files are deleted. The -wal and -shm files go too,
            // so old journal pages are not applied to the copied file.
            app.closeDatabase()

            val dbPath = app.getDatabasePath(DB_NAME)
            for (suffix in listOf("", "-wal", "-shm")) File(dbPath.path + suffix).delete()
            backupDb.copyTo(dbPath, overwrite = true)

            onProgress(0.60f, "正在恢复媒体文件…")
            val mediaDir = File(temp, "media")
            if (mediaDir.exists()) {
                val totalMedia = countFiles(mediaDir)
                var restoredMedia = 0
                // Merge, not replace: files with the same path are overwritten and files absent
                // from the backup stay in place.
                copyDirectoryWithProgress(mediaDir, context.filesDir) { f ->
                    restoredMedia++
                    onProgress(
                        0.60f + 0.34f * restoredMedia / totalMedia.coerceAtLeast(1),
                        "正在恢复媒体: ${f.name} ($restoredMedia/$totalMedia)"
                    )
                }
            }

            onProgress(0.95f, "正在恢复设置…")
            val prefsDir = File(temp, "prefs")
            if (prefsDir.exists()) {
                val dstPrefs = File(context.dataDir, "shared_prefs")
                dstPrefs.mkdirs()
                // Only the top-level files of prefs/ are copied; subdirectories are ignored.
                prefsDir.listFiles()?.forEach { pf ->
                    if (pf.isFile) pf.copyTo(File(dstPrefs, pf.name), overwrite = true)
                }
            }

            val avatarEntry = File(temp, "avatar/avatar.jpg")
            if (avatarEntry.exists()) {
                onProgress(0.97f, "正在恢复头像…")
                try {
                    // Always written to the FileManager default path, even if the backup came from
                    // a custom avatar path; a failed copy is ignored.
                    avatarEntry.copyTo(FileManager.getAvatarFile(context), overwrite = true)
                } catch (_: Exception) {}
            }

            onProgress(0.99f, "正在校验数据库…")
            // Getting the writable database opens the restored file, so a file that can't be
            // opened throws here and leads to rollback.
            app.database.openHelper.writableDatabase

            onProgress(1f, "恢复完成，重启 App 生效")
            Result(true, "恢复完成，重启 App 生效", preRestore)
        } catch (e: Exception) {
            // The rollback is best effort. An error inside it is reported with the original
            // failure instead of the rolled-back message.
            var rollbackError: Exception? = null
            // The rollback repeats the database, media, prefs and avatar steps from the snapshot.
            // With no snapshot, it only closes the database and opens it again.
            try {
                app.closeDatabase()
                if (preRestore != null && preRestore.exists()) {
                    val rollbackDir = File(context.cacheDir, "rollback_${System.currentTimeMillis()}")
                    rollbackDir.mkdirs()
                    unzipSafe(preRestore, rollbackDir)
                    val rdb = File(rollbackDir, "db/seislog.db")
                    val dbPath = app.getDatabasePath(DB_NAME)
                    if (rdb.exists()) {
                        for (suffix in listOf("", "-wal", "-shm")) File(dbPath.path + suffix).delete()
                        rdb.copyTo(dbPath, overwrite = true)
                    }
                    val rmedia = File(rollbackDir, "media")
                    if (rmedia.exists()) copyDirectory(rmedia, context.filesDir)
                    val rprefs = File(rollbackDir, "prefs")
                    if (rprefs.exists()) {
                        val dstPrefs = File(context.dataDir, "shared_prefs")
                        dstPrefs.mkdirs()
                        rprefs.listFiles()?.forEach { pf ->
                            if (pf.isFile) pf.copyTo(File(dstPrefs, pf.name), overwrite = true)
                        }
                    }
                    val ra = File(rollbackDir, "avatar/avatar.jpg")
                    if (ra.exists()) {
                        try { ra.copyTo(FileManager.getAvatarFile(context), overwrite = true) } catch (_: Exception) {}
                    }
                    rollbackDir.deleteRecursively()
                }
                // An error when reopening after rollback is ignored and does not count as a
                // rollback failure.
                try { app.database.openHelper.writableDatabase } catch (_: Exception) {}
            } catch (re: Exception) { rollbackError = re }
            if (rollbackError != null) Result(false, "恢复失败，回滚也失败：${e.message}；${rollbackError.message}", null)
            else Result(false, "恢复失败，已回滚：${e.message}", null)
        } finally {
            // The extracted backup is removed on success, failure and early return alike.
            try { temp.deleteRecursively() } catch (_: Exception) {}
        }
    }

    /**
     * Recursive merge into dstRoot that overwrites files with the same name and keeps all others.
     */
    internal fun copyDirectory(src: File, dstRoot: File) {
        src.listFiles()?.forEach { f ->
            val target = File(dstRoot, f.name)
            if (f.isDirectory) {
                target.mkdirs()
                copyDirectory(f, target)
            } else {
                target.parentFile?.mkdirs()
                f.copyTo(target, overwrite = true)
            }
        }
    }

    /**
     * Same merge as copyDirectory, but onFile runs after each regular file is copied, never for
     * directories.
     */
    internal fun copyDirectoryWithProgress(src: File, dstRoot: File, onFile: (File) -> Unit) {
        src.listFiles()?.forEach { f ->
            val target = File(dstRoot, f.name)
            if (f.isDirectory) {
                target.mkdirs()
                copyDirectoryWithProgress(f, target, onFile)
            } else {
                target.parentFile?.mkdirs()
                f.copyTo(target, overwrite = true)
                onFile(f)
            }
        }
    }

    /**
     * 安全解压：逐条校验 ZIP 条目名，防 zip slip（含反斜杠、盘符、空字节）。
     * 任何越界条目抛出 SecurityException，调用方须用 try/catch 处理。
     */
    internal fun unzipSafe(zip: File, targetDir: File, onEntry: ((Int, String) -> Unit)? = null) {
        // The canonical root resolves symlinks and relative parts, so the containment check below
        // compares real paths.
        val canonicalRoot = targetDir.canonicalFile
        var entryIndex = 0
        ZipInputStream(FileInputStream(zip)).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                entryIndex++
                val name = entry.name
                // Rejects NUL bytes, absolute paths and drive letters before any File is built
                // from the name.
                if (name.contains('\u0000') || name.startsWith("/") || name.startsWith("\\") || Regex("^[A-Za-z]:").containsMatchIn(name)) {
                    throw SecurityException("备份包含非法路径：$name")
                }
                // Splits on both separators, so "media\..\x" is caught the same way as
                // "media/../x".
                val segments = name.replace('\\', '/').split('/')
                if (segments.any { it == ".." }) throw SecurityException("备份包含非法路径：$name")

                // Final containment check. The root plus a separator must be a prefix, so with
                // root /c/r an entry resolving to /c/r2/a fails, as does the root itself.
                val out = File(canonicalRoot, name).canonicalFile
                if (!out.absolutePath.startsWith(canonicalRoot.absolutePath.trimEnd(File.separatorChar) + File.separator)) {
                    throw SecurityException("备份路径越界：$name")
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { os -> zis.copyTo(os) }
                }
                zis.closeEntry()
                // The index counts from 1 and is passed only after the entry has been written.
                onEntry?.invoke(entryIndex, name)
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Does nothing if the package has no launch intent. Otherwise the process exits right after
     * the activity is started.
     */
    fun restartApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * file is set only by a successful restore, where it holds the pre-restore snapshot.
     */
    data class Result(val success: Boolean, val message: String, val file: File? = null)
}
