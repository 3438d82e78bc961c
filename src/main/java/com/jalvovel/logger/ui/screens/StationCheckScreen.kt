package com.jalvovel.logger.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.ui.graphics.Color
import com.jalvovel.logger.data.Record
import org.json.JSONObject

private const val CHECK_PREFS_NAME = "station_check"
private const val SESSION_KEY_PREFIX = "session_"

// 找到后的设备工作态：normal = 节点在采样/就绪/校时（视为正常）
internal val NORMAL_WORK_STATES = setOf("SAMPLING", "READY", "CLOCK_SYNC")
private val GREEN_FOUND = Color(0xFF2E7D32)
private val ORANGE_ABNORMAL = Color(0xFFE65100)
private val CHANGE_TYPE_LABELS = linkedMapOf(
    "DEVICE_STATUS" to "设备快照",
    "PHOTO" to "照片",
    "VIDEO" to "视频",
    "AUDIO" to "录音",
    "NOTE" to "备注",
    "LOCATION" to "位置",
    "RTK_LOCATION" to "RTK",
    "SCAN" to "扫码"
)

private fun loadSession(context: Context, projectId: Long): CheckSession? {
    val prefs = context.getSharedPreferences(CHECK_PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString("$SESSION_KEY_PREFIX$projectId", null) ?: return null
    return try {
        val o = JSONObject(raw)
        val foundObj = o.optJSONObject("found") ?: JSONObject()
        val found = linkedMapOf<Long, CheckFound>()
        foundObj.keys().forEach { k ->
            val sid = k.toLongOrNull() ?: return@forEach
            val f = foundObj.optJSONObject(k) ?: return@forEach
            found[sid] = CheckFound(
                recordId = f.optLong("recordId", 0),
                sn = f.optString("sn", ""),
                at = f.optLong("at", 0),
                workState = f.optString("workState", "UNKNOWN"),
                rssi = f.optInt("rssi", 0),
                statusJson = f.optString("statusJson", ""),
                deviceId = f.optLong("deviceId", 0),
                deviceName = f.optString("deviceName", "")
            )
        }
        // A missing projectId falls back to the requested one, and missing timestamps read as 0.
        CheckSession(
            projectId = o.optLong("projectId", projectId),
            startedAt = o.optLong("startedAt", 0),
            updatedAt = o.optLong("updatedAt", 0),
            found = found,
            finishedAt = o.optLong("finishedAt", 0)
        )
    } catch (e: Exception) {
        // Any parse error drops the whole stored session, so callers see the same null as when
        // nothing was saved.
        Log.w("StationCheck", "恢复会话失败: ${e.message}")
        null
    }
}

private fun saveSession(context: Context, session: CheckSession) {
    try {
        val o = JSONObject().apply {
            put("projectId", session.projectId)
            put("startedAt", session.startedAt)
            put("updatedAt", session.updatedAt)
            put("finishedAt", session.finishedAt)
            val foundObj = JSONObject()
            session.found.forEach { (sid, f) ->
                foundObj.put(sid.toString(), JSONObject().apply {
                    put("recordId", f.recordId)
                    put("sn", f.sn)
                    put("at", f.at)
                    put("workState", f.workState)
                    put("rssi", f.rssi)
                    put("statusJson", f.statusJson)
                    put("deviceId", f.deviceId)
                    put("deviceName", f.deviceName)
                })
            }
            put("found", foundObj)
        }
        // One entry per project, keyed by prefix plus projectId; apply() writes in the background.
        context.getSharedPreferences(CHECK_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("$SESSION_KEY_PREFIX${session.projectId}", o.toString()).apply()
    } catch (e: Exception) {
        Log.w("StationCheck", "保存会话失败: ${e.message}")
    }
}

private fun clearSession(context: Context, projectId: Long) {
    context.getSharedPreferences(CHECK_PREFS_NAME, Context.MODE_PRIVATE)
        .edit().remove("$SESSION_KEY_PREFIX$projectId").apply()
}

/** 按记录类型汇总变动次数 */
internal fun summarizeChanges(records: List<Record>): String {
    if (records.isEmpty()) return "—"
    val byType = records.groupingBy { it.type }.eachCount()
    val parts = mutableListOf<String>()
    // Known types come first, in label-map order, then unlabeled types under their raw name. For
    // example, PHOTO, NOTE, PHOTO, X gives "照片×2; 备注×1; X×1".
    CHANGE_TYPE_LABELS.forEach { (type, label) ->
        val n = byType[type] ?: 0
        if (n > 0) parts += "$label×$n"
    }
    byType.forEach { (type, n) ->
        if (type !in CHANGE_TYPE_LABELS && n > 0) parts += "$type×$n"
    }
    return if (parts.isNotEmpty()) parts.joinToString("; ") else "—"
}
