/*
 * Holds the metadata for one RTK record and converts it to and from a JSON string. toJson writes
 * every field under its own property name, and parse reads the same names back. Any key that is
 * missing falls back to the same default the constructor uses, so a partial or older JSON string
 * still yields a complete object.
 */
package com.jalvovel.logger.rtk

import org.json.JSONObject

/**
 * RTK 记录元数据，可与 JSON 互相转换。
 */
data class RtkMeta(
    val alt: Double = 0.0,
    val stdH: Double = 0.0,
    val stdV: Double = 0.0,
    val fixType: String = RTK_FIX_NONE,
    val hAcc: Double = -1.0,
    val vAcc: Double = -1.0,
    val satellites: Int = 0,
    val diffAge: Double = -1.0,
    val source: String = "BLE",
    val deviceName: String = "",
    val mountPoint: String = "",
    val utcPoint: String = "",
    val utcTime: String = "",
) {
    /**
     * Non-finite doubles are replaced with the field's default before writing, because org.json
     * rejects NaN and infinity in put. For example, a hAcc of NaN is stored as -1.0.
     */
    fun toJson(): String {
        val o = JSONObject()
        o.put("alt", finiteOr(alt, 0.0))
        o.put("stdH", finiteOr(stdH, 0.0))
        o.put("stdV", finiteOr(stdV, 0.0))
        o.put("fixType", fixType)
        o.put("hAcc", finiteOr(hAcc, -1.0))
        o.put("vAcc", finiteOr(vAcc, -1.0))
        o.put("satellites", satellites)
        o.put("diffAge", finiteOr(diffAge, -1.0))
        o.put("source", source)
        o.put("deviceName", deviceName)
        o.put("mountPoint", mountPoint)
        o.put("utcPoint", utcPoint)
        o.put("utcTime", utcTime)
        return o.toString()
    }

    companion object {
        /**
         * A null or empty input returns null. Malformed JSON also returns null, because the
         * JSONObject constructor throws and the exception is caught. Well-formed JSON with absent
         * or non-numeric fields still parses, using the defaults.
         */
        fun parse(json: String?): RtkMeta? {
            if (json.isNullOrEmpty()) return null
            return try {
                val o = JSONObject(json)
                RtkMeta(
                    alt = o.optDouble("alt", 0.0),
                    stdH = o.optDouble("stdH", 0.0),
                    stdV = o.optDouble("stdV", 0.0),
                    fixType = o.optString("fixType", RTK_FIX_NONE),
                    hAcc = o.optDouble("hAcc", -1.0),
                    vAcc = o.optDouble("vAcc", -1.0),
                    satellites = o.optInt("satellites", 0),
                    diffAge = o.optDouble("diffAge", -1.0),
                    source = o.optString("source", "BLE"),
                    deviceName = o.optString("deviceName", ""),
                    mountPoint = o.optString("mountPoint", ""),
                    utcPoint = o.optString("utcPoint", ""),
                    utcTime = o.optString("utcTime", ""),
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
