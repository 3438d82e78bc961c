/*
 * Persists a language choice under one preferences key and turns it into a Context whose resources
 * use that locale; "system" and any unrecognised value fall back to detecting the device language.
 */
package com.jalvovel.logger.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * 语言管理工具类
 *
 * 功能：
 * - 在 SharedPreferences 中保存用户语言偏好
 * - 按保存的语言设置包装 Context
 * - 支持：跟随系统、强制中文、强制英文
 */
object LocaleHelper {

    const val KEY_LANGUAGE = "language"

    /**
     * 根据 SharedPreferences 中保存的语言设置包装 Context
     */
    fun wrapContext(context: Context, prefs: SharedPreferences): Context {
        // getString can return null, so the elvis keeps "system" as the value when nothing has
        // been saved yet.
        val langCode = prefs.getString(KEY_LANGUAGE, "system") ?: "system"
        val locale = resolveLocale(langCode)

        // The configuration is copied so the passed context's own resources are left unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * 获取当前语言设置值
     */
    fun getCurrentLanguage(prefs: SharedPreferences): String {
        return prefs.getString(KEY_LANGUAGE, "system") ?: "system"
    }

    /**
     * 保存语言设置
     * @param langCode "system" | "en" | "zh"
     */
    fun setLanguage(prefs: SharedPreferences, langCode: String) {
        // apply() writes to disk asynchronously, but the next read from the same prefs already
        // sees the new value.
        prefs.edit().putString(KEY_LANGUAGE, langCode).apply()
    }

    /**
     * 根据语言代码返回对应的 Locale
     */
    private fun resolveLocale(langCode: String): Locale {
        return when (langCode) {
            "en" -> Locale("en")
            "zh" -> Locale("zh")
            else -> detectSystemLocale()
        }
    }

    /**
     * 检测系统语言（手机系统设定）
     * 英文系统 → Locale("en")，其他 → Locale("zh")
     */
    private fun detectSystemLocale(): Locale {
        // Only the first system locale counts; "en" gives English and every other language, e.g.
        // "fr", gives Chinese.
        val systemLang = LocaleList.getDefault().get(0).language
        return if (systemLang == "en") Locale("en") else Locale("zh")
    }
}
