/*
 * Turns the directory tree a user picked through the Storage Access Framework into a writable
 * File. The URI and the resolved absolute path are kept in the "user_preferences"
 * SharedPreferences file, which UserPreferences also uses. getBaseDir tries the stored path first,
 * then decodes the tree URI's document id, and caches the outcome in memory. saveStorageUri and
 * clearStorage rewrite the stored keys and reset that cache, so the next getBaseDir resolves
 * afresh.
 */
package com.jalvovel.logger.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import java.io.File

/**
 * 存储管理：将 SAF 选择的外部目录解析为 File。
 */
object StorageManager {

    /**
     * Same key as UserPreferences' storage_uri, so both classes read and write one value.
     */
    private const val KEY_STORAGE_URI = "storage_uri"
    private const val KEY_STORAGE_PATH = "storage_path"  // 缓存解析后的真实路径
    private const val KEY_HAS_PROMPTED = "storage_prompted"
    private const val TAG = "StorageManager"

    /** 缓存解析后的目录，避免重复解析 */
    private var cachedBaseDir: File? = null
    /**
     * Once true, getBaseDir returns cachedBaseDir even when it is null; only saveStorageUri and
     * clearStorage set it back to false.
     */
    private var resolved = false

    /** 是否已配置（包含 URI 和路径解析可用） */
    fun isConfigured(context: Context): Boolean {
        return getBaseDir(context) != null
    }

    /** 是否已经提示过用户选目录 */
    fun wasPrompted(context: Context): Boolean {
        return context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
            .getBoolean(KEY_HAS_PROMPTED, false)
    }

    fun markPrompted(context: Context) {
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_HAS_PROMPTED, true).apply()
    }

    /** 获取基础目录（File 格式） */
    fun getBaseDir(context: Context): File? {
        if (resolved) return cachedBaseDir
        // Set before any work, so a failed resolution is remembered too and is not retried until
        // the cache is reset.
        resolved = true

        val prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)

        // 优先使用已缓存的解析路径，但必须"真实可用+可写"才沿用
        val cachedPath = prefs.getString(KEY_STORAGE_PATH, null)
        if (cachedPath != null) {
            val dir = File(cachedPath)
            if (dir.exists() && dir.isDirectory && isWritableDir(dir)) {
                cachedBaseDir = dir
                Log.d(TAG, "Using cached storage path: ${dir.absolutePath}")
                return dir
            } else {
                // 缓存的路径失效，清除后重新通过 URI 解析
                prefs.edit().remove(KEY_STORAGE_PATH).apply()
                Log.w(TAG, "Cached storage path unusable, re-resolving: $cachedPath")
            }
        }

        // 从 URI 解析
        val uriStr = prefs.getString(KEY_STORAGE_URI, null) ?: return null
        val uri = Uri.parse(uriStr)
        val realPath = resolveTreeUriToPath(context, uri)

        if (realPath != null) {
            val dir = File(realPath)
            // 确保目录存在
            if (!dir.exists() && !dir.mkdirs()) {
                // On mkdirs failure nothing is stored, and the null result stays until the cache
                // is reset.
                Log.w(TAG, "mkdirs failed for resolved path: ${dir.absolutePath}")
                return null
            }
            // 真正可写性检测：目录存在 ≠ 可写
            if (!isWritableDir(dir)) {
                Log.e(TAG, "Resolved storage dir is not writable via file path, fallback to internal: ${dir.absolutePath}")
                return null
            }
            // The path is stored only after the probe passes, so a later getBaseDir with a fresh
            // cache can take the fast branch above.
            prefs.edit().putString(KEY_STORAGE_PATH, dir.absolutePath).apply()
            cachedBaseDir = dir
            Log.d(TAG, "Resolved storage path: ${dir.absolutePath}")
            return dir
        }

        Log.w(TAG, "Failed to resolve storage URI: $uriStr")
        return null
    }

    /** 测试目录是否真正可写：创建一个探针文件，成功即认为可写 */
    fun isWritableDir(dir: File): Boolean {
        if (!dir.exists() || !dir.isDirectory) return false
        return try {
            val probe = File(dir, ".seislog_write_probe")
            // 清理旧残留
            if (probe.exists()) {
                // A leftover probe from an earlier run is removed first, since createNewFile
                // returns false when the file exists; if removal fails, the directory counts as
                // not writable.
                if (!probe.delete()) return false
            }
            val ok = probe.createNewFile()
            // The probe is removed only when it was created; any exception, such as a
            // SecurityException, counts as not writable.
            if (ok) probe.delete()
            ok
        } catch (e: Exception) {
            Log.w(TAG, "Writable probe failed for ${dir.absolutePath}: ${e.message}")
            false
        }
    }

    /** 保存用户选择的目录 URI */
    fun saveStorageUri(context: Context, uri: Uri) {
        val prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // 保存 URI 后清除旧缓存路径，强制下次 getBaseDir 重新验证可用性
        // （避免切换目录时旧缓存路径阻断新 URI 的解析）
        prefs.edit()
            .putString(KEY_STORAGE_URI, uri.toString())
            .remove(KEY_STORAGE_PATH)
            .apply()

        // 持久化 URI 权限
        try {
            // Requests persistable read and write grants so the tree stays reachable after a
            // restart; a failure is only logged, and the URI stays saved.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: Exception) {
            Log.e(TAG, "Persist permission failed", e)
        }

        // 重置缓存
        resolved = false
        cachedBaseDir = null
        Log.d(TAG, "Storage URI saved: $uri")
    }

    /** 清除存储配置 */
    fun clearStorage(context: Context) {
        val prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // Read before removal so its grant can still be released below.
        val oldUri = prefs.getString(KEY_STORAGE_URI, null)
        prefs.edit()
            .remove(KEY_STORAGE_URI)
            .remove(KEY_STORAGE_PATH)
            .apply()

        // 释放权限
        if (oldUri != null) {
            try {
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(oldUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) { /* 已释放或未持久化，忽略 */ }
        }

        resolved = false
        cachedBaseDir = null
    }

    /** 获取用户可读的存储路径描述（用于 UI 显示） */
    fun getStorageDisplayName(context: Context): String? {
        val prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // Reads only the stored path, which is written only after a successful resolution, so this
        // is null until getBaseDir has succeeded once.
        val cachedPath = prefs.getString(KEY_STORAGE_PATH, null) ?: return null
        val dir = File(cachedPath)
        // 显示最后两级目录：SeisLog/data
        val name = dir.name
        val parentName = dir.parentFile?.name ?: ""
        return "$parentName/$name"
    }

    /** 基础目录可用时执行 block，不做回退，异常忽略 */
    inline fun withBaseDir(context: Context, block: (File) -> Unit) {
        // Inline, so block may use non-local returns; when no directory resolves, block is skipped
        // silently, and any Exception thrown inside it is swallowed.
        val dir = getBaseDir(context) ?: return
        try {
            block(dir)
        } catch (_: Exception) { /* operation failed */ }
    }

    /**
     * 将 SAF 树形 URI 解析为实际文件路径。
     * 支持 content://.../tree/primary:SeisLog 格式。
     */
    private fun resolveTreeUriToPath(context: Context, treeUri: Uri): String? {
        // Only content URIs are decoded; any exception, such as getTreeDocumentId rejecting a
        // non-tree URI, yields null.
        if (treeUri.scheme != "content") return null
        return try {
            val docId: String = DocumentsContract.getTreeDocumentId(treeUri)
            // docId 格式通常为 "primary:SeisLog" 或 "XXXX-XXXX:SeisLog"
            val parts = docId.split(":")
            // A document id without a colon has no volume part and gives null; "primary:SeisLog"
            // yields volume "primary" and path "SeisLog".
            if (parts.size < 2) return null
            val volume = parts[0]
            val path = parts[1]

            // The "primary" volume maps to the external storage root; volumes starting with
            // "home" are the picker's Documents root, so they map to the Documents folder.
            if (volume.equals("primary", true)) {
                Environment.getExternalStorageDirectory().absolutePath + "/" + path
            } else if (volume.startsWith("home")) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath + "/" + path
            } else {
                // 其他 volume ID，查询 ContentResolver 获取挂载路径
                val mountPath = resolveVolumePath(context, volume)
                // Other volumes resolve only if the provider query below returns a mount path.
                if (mountPath != null) "$mountPath/$path" else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Resolve path failed: ${e.message}")
            null
        }
    }

    /** 通过 ContentResolver 查询 volume 的 _data 列作为实际路径 */
    private fun resolveVolumePath(context: Context, volumeId: String): String? {
        // Lists the children of the volume id in the external storage documents provider and takes
        // the _data column of the first row; a null cursor or an empty result gives null, and use
        // closes the cursor.
        val uri = DocumentsContract.buildChildDocumentsUri(
            "com.android.externalstorage.documents", volumeId
        )
        val cursor = context.contentResolver.query(
            uri, arrayOf("_data"), null, null, null
        )
        return cursor?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * 仅在该 URI 尚无已持久化的读权限时才申请持久化权限
     */
    private fun ContentResolver.takePersistableUriPermission(uri: Uri, flags: Int) {
        val hasExisting = persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
        if (!hasExisting) {
            this.takePersistableUriPermission(uri, flags)
        }
    }
}
