/*
 * Turns a stored Record into the row model that a record list shows. The type string picks a
 * display kind and a localized title, and the timestamp becomes a month-day time string without
 * the year. generateExtraInfo adds a per-type detail line. That line reads file sizes and media
 * metadata for photos, audio and video, parses JSON in meta for device status and delegates RTK
 * rows to rtkRecordSummary, so building a model can touch the disk.
 */
package com.jalvovel.logger.data

import android.content.res.Resources
import android.media.MediaMetadataRetriever
import com.jalvovel.logger.R
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.rtk.RtkMeta
import com.jalvovel.logger.rtk.rtkRecordSummary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Display-ready values for one record, carried with the source Record they were built from;
 * thumbnailPath is set only for photos, and extraInfo is null when no detail applies.
 */
data class RecordUiModel(
    val record: Record,
    val displayType: RecordDisplayType,
    val thumbnailPath: String?,
    val titleText: String,
    val subtitleText: String,
    val extraInfo: String?,
    val showSetAsStationName: Boolean
)

/**
 * 将 Record 转换为 RecordUiModel
 */
fun Record.toUiModel(resources: Resources): RecordUiModel {
    // 确定展示类型
    val displayType = when (type) {
        "PHOTO" -> RecordDisplayType.Photo
        "VIDEO" -> RecordDisplayType.Video
        "AUDIO" -> RecordDisplayType.Audio
        "SCAN" -> RecordDisplayType.Scan
        "NOTE" -> RecordDisplayType.Note
        "LOCATION" -> RecordDisplayType.Location
        "RTK_LOCATION" -> RecordDisplayType.RtkLocation
        "DEVICE_STATUS" -> RecordDisplayType.DeviceStatus
        else -> RecordDisplayType.Note
    }

    // 生成标题
    val title = when (type) {
        "NOTE" -> resources.getString(R.string.record_type_note)
        "PHOTO" -> resources.getString(R.string.record_type_photo)
        "VIDEO" -> resources.getString(R.string.record_type_video)
        "AUDIO" -> resources.getString(R.string.record_type_audio)
        "SCAN" -> resources.getString(R.string.record_type_scan)
        "LOCATION" -> resources.getString(R.string.record_type_location)
        "RTK_LOCATION" -> resources.getString(R.string.record_type_rtk_location)
        "DEVICE_STATUS" -> resources.getString(R.string.record_type_device_status)
        else -> type
    }

    // 获取时间（仅日期和时间，不含年份：MM-dd HH:mm:ss）
    val time = "${SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestamp))}"

    // 生成额外信息
    val extraInfo = generateExtraInfo(this)

    // 判断是否可设置为测站名称
    val canSetAsStationName = type == "NOTE" || textNote != null

    // 缩略图路径（仅照片有）
    val thumbnailPath = if (type == "PHOTO") filePath else null

    /**
     * An unknown type string falls back to the Note display kind but keeps the raw type as its
     * title. canSetAsStationName is true for any record with a non-null textNote, not only notes.
     */
    return RecordUiModel(
        this,
        displayType,
        thumbnailPath,
        title,
        time,
        extraInfo,
        canSetAsStationName
    )
}

/**
 * 生成记录的额外信息（文件大小、时长、坐标等）
 */
private fun generateExtraInfo(record: Record): String? {
    // Returns null when there is nothing to show: a missing path, a file no longer on disk, an
    // unrecognised type, or unparsable device-status JSON.
    return when (record.type) {
        "PHOTO" -> {
            val filePath = record.filePath
            if (filePath != null) {
                val file = File(filePath)
                if (file.exists()) {
                    formatFileSize(file.length())
                } else null
            } else null
        }
        "AUDIO" -> {
            val filePath = record.filePath
            if (filePath != null) {
                val file = File(filePath)
                if (file.exists()) {
                    val duration = getAudioDuration(filePath)
                    val sizeStr = formatFileSize(file.length())
                    // The duration joins the size only when it is positive; for 83,500 ms and
                    // 2,150,000 bytes the text is 01:23 · 2MB.
                    if (duration > 0) {
                        "${formatDuration(duration)} · $sizeStr"
                    } else {
                        sizeStr
                    }
                } else null
            } else null
        }
        "VIDEO" -> {
            val filePath = record.filePath
            if (filePath != null) {
                val file = File(filePath)
                if (file.exists()) {
                    val duration = getVideoDuration(filePath)
                    val sizeStr = formatFileSize(file.length())
                    if (duration > 0) {
                        "${formatDuration(duration)} · $sizeStr"
                    } else {
                        sizeStr
                    }
                } else null
            } else null
        }
        "RTK_LOCATION" -> {
            // The summary comes entirely from rtkRecordSummary over the parsed meta; the latitude
            // and longitude columns are not read here.
            rtkRecordSummary(RtkMeta.parse(record.meta))
        }
        "LOCATION" -> {
            // Both coordinates print with six decimals behind fixed N and E prefixes, e.g. 31.2304
            // and 121.4737 become N31.230400, E121.473700.
            if (record.latitude != null && record.longitude != null) {
                "N${"%.6f".format(record.latitude)}, E${"%.6f".format(record.longitude)}"
            } else null
        }
        "DEVICE_STATUS" -> {
            val meta = record.meta
            if (meta != null) {
                try {
                    val json = JSONObject(meta)
                    // Missing keys default to an empty string or -1, so that part is dropped. For
                    // example, name "G1" with an empty work-state label and battery 80 gives "G1 ·
                    // 80%". If all three drop out, the result is an empty string, not null.
                    val deviceName = json.optString("deviceName", "")
                    val workState = GdstStatus.workStateLabel(json.optString("workState", ""))
                    val battery = json.optInt("battery", -1)
                    val parts = mutableListOf<String>()
                    if (deviceName.isNotEmpty()) parts.add(deviceName)
                    if (workState.isNotEmpty()) parts.add(workState)
                    if (battery >= 0) parts.add("$battery%")
                    parts.joinToString(" · ")
                } catch (e: Exception) { null }
            } else null
        }
        else -> null
    }
}

/**
 * 格式化文件大小
 */
private fun formatFileSize(size: Long): String {
    // Each unit divides with truncation, so 1536 bytes gives 1KB and 1,048,575 bytes gives 1023KB.
    return when {
        size < 1024L -> "${size}B"
        size < 1024L * 1024L -> "${size / 1024L}KB"
        size < 1024L * 1024L * 1024L -> "${size / (1024L * 1024L)}MB"
        else -> "${size / (1024L * 1024L * 1024L)}GB"
    }
}

/**
 * 格式化时长（毫秒 -> MM:SS）
 */
private fun formatDuration(durationMs: Long): String {
    // Partial seconds are truncated and minutes are not wrapped into hours, so 3,725,000 ms
    // becomes 62:05.
    val totalSeconds = durationMs / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}

/**
 * 获取视频时长（毫秒）
 */
private fun getVideoDuration(filePath: String): Long {
    // Any exception from opening the file, or a missing or non-numeric duration value, yields 0,
    // which generateExtraInfo treats as no duration.
    return try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(filePath)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        duration?.toLongOrNull() ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/**
 * 获取音频时长（毫秒）
 */
private fun getAudioDuration(filePath: String): Long {
    // Same steps as getVideoDuration; the duration key reports milliseconds for audio files too.
    return try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(filePath)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        duration?.toLongOrNull() ?: 0L
    } catch (e: Exception) {
        0L
    }
}
