/*
 * Reads and writes user settings as strings in the private "user_preferences" SharedPreferences
 * file, the same file StorageManager uses. Setters call apply, so the disk write happens in the
 * background while reads in this process see the new value at once.
 */
package com.jalvovel.logger.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户偏好管理（制作人、主题、头像）
 */
class UserPreferences(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * 获取制作人
     */
    fun getCreator(): String? {
        return prefs.getString(KEY_CREATOR, null)
    }

    /**
     * 设置制作人
     */
    fun setCreator(creator: String) {
        prefs.edit().putString(KEY_CREATOR, creator).apply()
    }

    // 主题
    fun getThemeMode(): String {
        // The elvis fallback keeps the return type non-null; "system" is also returned when the
        // key was never set.
        return prefs.getString(KEY_THEME_MODE, "system") ?: "system"
    }

    fun setThemeMode(mode: String) {
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
    }

    /**
     * 清除所有偏好
     */
    fun clear() {
        // Empties the whole shared file, so StorageManager's stored path and prompted flag are
        // removed as well.
        prefs.edit().clear().apply()
    }

    /**
     * 获取头像路径
     */
    fun getAvatarPath(): String? {
        return prefs.getString(KEY_AVATAR_PATH, null)
    }

    /**
     * 设置头像路径
     */
    fun setAvatarPath(path: String) {
        prefs.edit().putString(KEY_AVATAR_PATH, path).apply()
    }

    /**
     * 清除头像路径
     */
    fun clearAvatarPath() {
        prefs.edit().remove(KEY_AVATAR_PATH).apply()
    }

    // 底图图层
    fun getTileSource(): String {
        return prefs.getString(KEY_TILE_SOURCE, "OSM_DE") ?: "OSM_DE"
    }

    fun setTileSource(source: String) {
        prefs.edit().putString(KEY_TILE_SOURCE, source).apply()
    }

    fun getLanguage(): String {
        return prefs.getString(KEY_LANGUAGE, "system") ?: "system"
    }

    fun setLanguage(langCode: String) {
        prefs.edit().putString(KEY_LANGUAGE, langCode).apply()
    }

    fun getStorageUri(): String? {
        return prefs.getString(KEY_STORAGE_URI, null)
    }

    fun setStorageUri(uri: String) {
        // Writes the key StorageManager reads, but leaves its in-memory cache, its stored path and
        // the URI permission as they were.
        prefs.edit().putString(KEY_STORAGE_URI, uri).apply()
    }

    fun clearStorageUri() {
        prefs.edit().remove(KEY_STORAGE_URI).apply()
    }

    fun isStorageConfigured(): Boolean {
        // True as soon as a URI is stored; unlike StorageManager.isConfigured, no path is resolved
        // or probed.
        return prefs.getString(KEY_STORAGE_URI, null) != null
    }

    companion object {
        private const val KEY_AVATAR_PATH = "avatar_path"
        private const val KEY_CREATOR = "creator"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_STORAGE_URI = "storage_uri"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_TILE_SOURCE = "tile_source"
        private const val PREFS_NAME = "user_preferences"
    }
}
