package com.jalvovel.logger.rtk

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Persists the bound BLE device — its MAC address and display name — in a
 * dedicated prefs file.
 */
class RtkBinding(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun isValidMac(value: String?): Boolean =
        !value.isNullOrBlank() && MAC_REGEX.matches(value)

    /** Upper-cased MAC address of the bound device, or empty when unbound. An invalid stored value is cleared. */
    val deviceId: String
        get() = prefs.getString(KEY_ID, "")
            .orEmpty()
            .let { if (it.isBlank()) "" else if (isValidMac(it)) it.uppercase(Locale.US) else {
                // Also drops the name, so even reading deviceId or deviceName can erase the
                // binding.
                clear()
                ""
            } }

    /** Stored display name, or empty when unbound. */
    val deviceName: String
        get() = if (deviceId.isBlank()) "" else prefs.getString(KEY_NAME, "").orEmpty()

    val bound: Boolean get() = deviceId.isNotEmpty()

    fun save(id: String, name: String) {
        // e.g. " aa:bb:cc:dd:ee:ff " is stored as "AA:BB:CC:DD:EE:FF".
        val normalized = id.trim().uppercase(Locale.US)
        // An invalid id erases any existing binding rather than keeping it.
        if (!isValidMac(normalized)) {
            clear()
            return
        }
        prefs.edit()
            .putString(KEY_ID, normalized)
            .putString(KEY_NAME, name.trim())
            .apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ID).remove(KEY_NAME).apply()
    }

    companion object {
        private const val PREFS_NAME = "rtk_binding"
        private const val KEY_ID = "id"
        private const val KEY_NAME = "name"
        /**
         * Six colon-separated hex pairs; dashed or bare 12-digit forms fail.
         */
        val MAC_REGEX = Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$")
    }
}
