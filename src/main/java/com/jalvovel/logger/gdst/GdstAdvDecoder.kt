/*
 * Decodes BLE advertising packets from a data logger into a GdstStatus record. absorbAd walks the
 * AD structures and copies manufacturer fields marked 0xAA or 0xBB into a 56-byte buffer at fixed
 * offsets. The caller keeps one buffer from newBuffer across packets, so the two kinds of field
 * can arrive separately and accumulate. decodeStatus then reads that buffer little-endian and
 * derives model, battery pack and converter from the serial at 0x28. It returns null until a
 * nonzero serial has been stored. The remaining functions are bit-field decoders and table lookups
 * used by decodeStatus, plus serial formatting helpers.
 */
package com.jalvovel.logger.gdst

import java.util.Locale
import kotlin.math.floor
import kotlin.math.min

/**
 * 设备 BLE 广播数据解析
 */
object GdstAdvDecoder {

    /**
     * A 0xAA field fills bytes 4..31; a 0xBB field fills 0..3, 40..43 and 48..55; absorbAd writes
     * no other bytes.
     */
    const val BUF_LEN = 0x38

    /**
     * AD type 0xFF is manufacturer-specific data in the Bluetooth advertising format.
     */
    private const val AD_TYPE_MANUFACTURER = 0xFF
    private const val MARK_STATUS_A = 0xAA
    private const val MARK_ID_B = 0xBB

    /**
     * Starts all zero, so hasIdentity stays false until a 0xBB field has been absorbed.
     */
    fun newBuffer(): ByteArray = ByteArray(BUF_LEN)

    /**
     * 逐段解析广播数据，把厂商数据合并进缓存
     */
    fun absorbAd(data: ByteArray, buf: ByteArray) {
        // Each AD structure is a length byte covering type and value, then the type, then the
        // value; for 03 FF AA 01 the value is AA 01 and o advances by 4.
        var o = 0
        while (o + 1 < data.size) {
            val len = data[o].toInt() and 0xFF
            // A zero length is treated as trailing padding and ends the scan.
            if (len == 0) break
            val type = data[o + 1].toInt() and 0xFF
            val vStart = o + 2
            // Clipped to the data size, so a truncated last structure is still passed on with
            // whatever value bytes exist.
            val vEnd = min(o + 1 + len, data.size)
            if (type == AD_TYPE_MANUFACTURER && vEnd > vStart) {
                absorbManufacturer(data, vStart, vEnd, buf)
            }
            o += 1 + len
        }
    }

    private fun absorbManufacturer(data: ByteArray, start: Int, end: Int, buf: ByteArray) {
        // 标记字节 0xAA / 0xBB 位于开头，或位于 2 字节厂商ID 之后
        val p = data.copyOfRange(start, end)
        var marker = -1
        var payloadStart = -1

        // Position 0 is tested first, so a company ID whose first byte is 0xAA or 0xBB is taken as
        // the marker; each test needs at least one byte after the marker.
        if (p.size > 1 && (p[0].toInt() and 0xFF == MARK_STATUS_A || p[0].toInt() and 0xFF == MARK_ID_B)) {
            marker = p[0].toInt() and 0xFF
            payloadStart = 1
        } else if (p.size > 3 && (p[2].toInt() and 0xFF == MARK_STATUS_A || p[2].toInt() and 0xFF == MARK_ID_B)) {
            marker = p[2].toInt() and 0xFF
            payloadStart = 3
        }

        // Fields without a marker leave the buffer untouched.
        if (marker < 0) return

        val cnt = p.size - payloadStart
        if (marker == MARK_STATUS_A) {
            // A short field is dropped whole rather than copied in part; bytes past 28 are
            // ignored.
            if (cnt < 28) return
            for (k in 0 until 28) buf[4 + k] = p[payloadStart + k]
        } else {
            if (cnt < 16) return
            // Payload bytes 0..3 become the serial at 0x28, bytes 4..7 the line/point words at
            // 0..3, and bytes 8..15 the firmware block at 0x30.
            for (k in 0 until 4) buf[40 + k] = p[payloadStart + k]
            for (k in 0 until 4) buf[0 + k] = p[payloadStart + 4 + k]
            for (k in 0 until 8) buf[48 + k] = p[payloadStart + 8 + k]
        }
    }

    // 序列号非零即视为已收到身份数据
    fun hasIdentity(buf: ByteArray): Boolean = readU32(buf, 0x28) != 0L

    /**
     * Fields come from whichever packets were last absorbed, so status and identity bytes may be
     * from different moments.
     */
    fun decodeStatus(buf: ByteArray, deviceId: String): GdstStatus? {
        if (buf.size < BUF_LEN) return null
        val sn = readU32(buf, 0x28)
        if (sn == 0L) return null

        val model = modelFromSn(sn)
        val batModel = batteryModelOf(sn)
        val adModel = adModelOf(sn)
        val workByte = u8(buf, 0x0D)
        val gpsByte = u8(buf, 0x10)
        val workCode = workByte and 0x0F
        // Bits 3..5 of byte 0x0E; for 0x1A the code is 3.
        val sampleRateCode = (u8(buf, 0x0E) ushr 3) and 0x07
        val chipModeByte = u8(buf, 0x0F)
        val workState = workStateOf(buf)
        val fw = parseFwVerBlock(buf)
        val batteryV = batteryVoltage(u8(buf, 0x05), batModel)
        val tiltRaw = u8(buf, 0x0C)
        // Low six bits give the angle in 2-degree steps and bit 6 the sign: 0x45 gives -10.0.
        var tilt = (tiltRaw and 0x3F) * 2.0
        if (tiltRaw and 0x40 != 0) tilt = -tilt

        // 该型号的增益码 1 对应 24 dB
        var gain = gainDbOf(chipModeByte and 0x07)
        if (model == "Allseis-3C 5Hz" && chipModeByte and 0x07 == 1) gain = 24

        val extra = mutableListOf<String>()

        extra += "检波器：${channelText(chipModeByte and 0x70)}"
        // Added only when the count is nonzero and the top two bits are clear; those bits also
        // force SLEEPING in workStateOf.
        if (u8(buf, 0x11) > 0 && u8(buf, 0x11) and 0xC0 == 0) extra += "可见卫星：${u8(buf, 0x11)}"
        if (workState == "SAMPLING") extra += "GNSS 低功耗：${if (workByte and 0x10 != 0) "开" else "关"}"

        var adRes = ""
        var adDis = ""
        if (adModel == "AD7768-4CLF") {
            val resArr = ArrayList<String>()
            val disArr = ArrayList<String>()
            for (ch in 0 until 4) {
                // The high nibble of byte 0x04 gives the resistance flags and the low nibble the
                // energy flags; 0x3F yields CH0 and CH1 OK, CH2 and CH3 断开, and all four OK for
                // energy.
                resArr += "CH$ch:${if (u8(buf, 0x04) and (1 shl (ch + 4)) != 0) "OK" else "断开"}"
                disArr += "CH$ch:${if (u8(buf, 0x04) and (1 shl ch) != 0) "OK" else "断开"}"
            }
            adRes = resArr.joinToString(" ")
            adDis = disArr.joinToString(" ")
        }
        val gpsPowerLabel = if (u8(buf, 0x0F) and 0x80 != 0) "Low-Power Mode" else "Normal Mode"
        val gpsQuality = (u8(buf, 0x10) ushr 5) and 0x03
        val lfPhase = if (u8(buf, 0x0E) and 0x04 != 0) "线性相位" else "最小相位"
        val filterMode = if (adModel == "LHA9954-1C") {
            // The two-bit mask keeps the index within the four entries.
            arrayOf("OnChip", "Sinc", "LPF", "LPF + HPF")[u8(buf, 0x0E) and 0x03]
        } else ""

        // Temperature is stored with an offset of 50, so a raw 75 gives 25.0.
        return GdstStatus(
            sn = toSnHex(sn),
            snValue = sn,
            model = model,
            adModel = adModel,
            batteryModel = batModel,
            firmware = fw[0],
            sdVersion = fw[1],
            projectId = fw[2].toIntOrNull() ?: 0,
            line = decodeLinePoint(readU16(buf, 0x00)),
            point = decodeLinePoint(readU16(buf, 0x02)),
            batteryVoltage = batteryV,
            batteryPercent = batteryPercent(batteryV, batModel),
            temperature = (u8(buf, 0x06) - 50).toDouble(),
            tiltDeg = tilt,
            workState = workState,
            samplingIntervalMs = sampleIntervalMs(workCode, sampleRateCode),
            channels = channelsOf(workCode),
            gainDb = gain,
            geophoneOhm = 10.0 * u8(buf, 0x04),
            gnssText = gnssTextOf(gpsByte),
            gnssLat = decodeCoordinate(readU32(buf, 0x18)),
            gnssLon = decodeCoordinate(readU32(buf, 0x1C)),
            utcText = utcText(buf),
            storageText = storageTextOf(u8(buf, 0x07)),
            extraText = extra.joinToString("　"),
            multiChannelResistanceStatus = adRes,
            multiChannelEnergyLevelStatus = adDis,
            gpsMode = gpsPowerLabel,
            qualityIndicator = gpsQuality,
            numGSU = u8(buf, 0x10) and 0x0F,
            numGSV = u8(buf, 0x11),
            phaseText = lfPhase,
            filterText = filterMode,
            ppsText = if (u8(buf, 0x0D) and 0x40 != 0) "连续" else "离散",
            sdWriteTime = u8(buf, 0x2F),
            rawHex = toHex(buf),
            source = "BLE-ADV",
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * The low 14 bits are the whole number and the top two bits add quarters: 0x4064 gives 100.25.
     */
    fun decodeLinePoint(code: Int): Double = (code and 0x3FFF) + ((code ushr 14) and 0x03) * 0.25

    /**
     * A nonzero top byte selects directly; for top byte 0 the order of tests matters, e.g. code
     * 0x0D wins before the 0xFE variant check, so 0x000DFE00 is "Allseis-3C 5Hz".
     */
    fun modelFromSn(sn: Long): String {
        val top = (sn ushr 24).toInt() and 0xFF
        if (top == 0) {
            val code = ((sn ushr 16) and 0xFF).toInt()
            val variant = ((sn ushr 8) and 0xFF).toInt()
            if (code == 0x0A) return if (variant == 0xFF) "GXSS-01 地声传感器" else "Allseis-4CLF 0.2Hz"
            if (code == 0x0B) return "Allseis-4CLF 1Hz"
            if (code == 0x0C) return "Allseis-3C 2Hz"
            if (code == 0x0D) return "Allseis-3C 5Hz"
            if (variant == 0xFE) return "Allseis 3C/V4C"
            if (code == 0x0E) return "Allseis-3CLF 0.1Hz"
            if (code == 0x0F) return "Allseis-4C NS"
            if (code == 0xFF) return "Allseis-3CLF 0.2Hz"
            // The high nibble of the code byte is reached only when no code matched, so code 0x52
            // gives "NSeis 1CLF".
            val nibble = ((sn ushr 20) and 0x0F).toInt()
            if (nibble == 5) return "NSeis 1CLF"
            if (nibble == 1) return "I-Nodal V1"
            if (nibble == 2) return "I-Nodal V2"
            return "未知型号"
        }
        return when (top) {
            0x12 -> "I-Nodal V2"
            0xA0 -> "ALLSEIS 1C"
            0xA1 -> "ALLSEIS 1C/LF"
            0xA2 -> "ALLSEIS 1C/N"
            0xA3 -> "ALLSEIS 1C/K"
            0xA4 -> "ALLSEIS 1CHR"
            0xA5 -> "ALLSEIS 1CHR/K"
            0xB0 -> "Minmus 5"
            0xB1 -> "Minmus 10"
            0xF0 -> "外接式4G单元"
            0xC0 -> "I-Nodal V2"
            0xD0 -> "Allseis-3C 5Hz"
            0xD1 -> "Allseis-3CHR 5Hz"
            else -> "未知型号"
        }
    }

    /**
     * Plain substring test on the model text.
     */
    fun is4CModel(model: String): Boolean = model.contains("4C") || model.contains("GXSS-01")

    /**
     * Follows the same test order as modelFromSn; unmatched serials give an empty string, which
     * batteryVoltage scales like 2S4P and batteryPercent treats as three cells.
     */
    fun batteryModelOf(sn: Long): String {
        val top = (sn ushr 24).toInt() and 0xFF
        if (top in 0xA0..0xA5) return "3S1P-21700"
        if (top == 0x00) {
            val code = ((sn ushr 16) and 0xFF).toInt()
            val variant = ((sn ushr 8) and 0xFF).toInt()
            if (code == 0x0A) return if (variant == 0xFF) "" else "2S4P-21700"
            if (code == 0x0B) return "2S4P-21700"
            if (code == 0x0C) return "2S4P-21700"
            if (code == 0x0D) return "4S1P-21700"
            if (variant == 0xFE) return ""
            if (code == 0x0E) return "4S1P-21700"
            if (code == 0x0F) return "2S4P-18650"
            if (code == 0xFF) return "4S1P-21700"
            val nibble = ((sn ushr 20) and 0x0F).toInt()
            return when (nibble) { 5, 1 -> "4S3P-18650"; 2 -> "2S2P-21700"; else -> "" }
        }
        return when (top) {
            0x12 -> "2S2P-21700"; 0xB0, 0xB1 -> "2S1P-21700"; 0xC0 -> "2S2P-21700"
            0xD0, 0xD1 -> "4S1P-21700"; else -> ""
        }
    }

    /**
     * 0xA1 is tested before the 0xA0..0xA3 range, so only it gets the LF converter.
     */
    fun adModelOf(sn: Long): String {
        val top = (sn ushr 24).toInt() and 0xFF
        if (top == 0x00) {
            val code = ((sn ushr 16) and 0xFF).toInt()
            val variant = ((sn ushr 8) and 0xFF).toInt()
            if (code == 0x0A) return if (variant == 0xFF) "AD7768-4C" else "AD7768-4CLF"
            if (code == 0x0B) return "AD7768-4CLF"
            val nibble = ((sn ushr 20) and 0x0F).toInt()
            if (nibble == 5) return "AD1282-1CLF"
            if (nibble == 1) return "AD1282-1C"
            if (nibble == 2) return "AD1282-1C"
            return "AD7768-4C"
        }
        if (top == 0xA1) return "AD7768-1CLF"
        if (top in 0xA0..0xA3) return "AD7768-1C"
        if (top == 0xA4 || top == 0xA5) return "LHA9954-1C"
        return when (top) {
            0x12, 0xC0 -> "AD1282-1C"
            0xB0, 0xB1, 0xD0, 0xD1 -> "AD7768-4C"
            else -> ""
        }
    }

    /**
     * For 2S4P a raw 150 gives 17.1 V; for 3S1P the shift is applied before the or, so raw 100
     * gives (800 or 0x804) = 2852 and about 9.99 V.
     */
    fun batteryVoltage(raw: Int, model: String): Double = when (model) {
        "2S4P-21700" -> raw * 5.7 / 50.0
        "2S2P-21700" -> raw * 3.0 / 50.0
        "4S1P-21700" -> raw * 6.0 / 50.0
        "3S1P-21700" -> (raw shl 3 or 0x804) / 4096.0 * 2.85 * 5.01 + 0.05
        else -> raw * 5.7 / 50.0
    }

    fun batteryPercent(voltage: Double, model: String): Int {
        // Cell count comes from the pack name prefix; anything else counts as three cells.
        val cells = when { model.startsWith("2S") -> 2; model.startsWith("4S") -> 4; else -> 3 }
        val perCell = voltage / cells
        val v = doubleArrayOf(4.20, 4.10, 4.00, 3.92, 3.85, 3.78, 3.72, 3.65, 3.55, 3.40, 3.20)
        val p = intArrayOf(100, 95, 85, 75, 62, 50, 38, 25, 12, 4, 0)
        // Linear interpolation between per-cell voltage points: 7.9 V on two cells is 3.95 V,
        // between 3.92 and 4.00, ratio 0.375, giving round(78.75) = 79; below 3.20 V the result is
        // 0.
        if (perCell >= v[0]) return 100
        for (i in 1 until v.size) {
            if (perCell >= v[i]) {
                val ratio = (perCell - v[i]) / (v[i - 1] - v[i])
                return Math.round(p[i] + (p[i - 1] - p[i]) * ratio).toInt()
            }
        }
        return 0
    }

    fun gpsQualityLabel(q: Int): String = when (q) {
        0 -> "优"; 1 -> "良"; 2 -> "中"; 3 -> "差"; else -> "未知"
    }

    private fun utcText(buf: ByteArray): String {
        // Zero month or day becomes 1, so an unset clock prints 2000-01-01 00:00:00; hour, minute
        // and second are printed as stored.
        val y = 2000 + u8(buf, 0x12)
        val mo = u8(buf, 0x13).let { if (it == 0) 1 else it }
        val d = u8(buf, 0x14).let { if (it == 0) 1 else it }
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", y, mo, d, u8(buf, 0x15), u8(buf, 0x16), u8(buf, 0x17))
    }

    /**
     * Checks run in order: 0x00 or 0xFF or satellite-byte high bits mean SLEEPING, bit 7 clear
     * means SAMPLING, and bit 5 picks a test or READY from the high nibble of 0x07; workByte 0xA0
     * with 0x07 = 0x55 gives BUILTIN_TEST.
     */
    private fun workStateOf(buf: ByteArray): String {
        val workByte = u8(buf, 0x0D)
        val satByte = u8(buf, 0x11)
        return when {
            workByte == 0x00 || workByte == 0xFF -> "SLEEPING"
            satByte and 0xC0 != 0 -> "SLEEPING"
            workByte and 0x80 == 0 -> "SAMPLING"
            workByte and 0x20 != 0 -> {
                val test = u8(buf, 0x07) and 0xF0
                if (test == 0x50) "BUILTIN_TEST" else if (test == 0x60) "FULL_SAMPLE_TEST" else "READY"
            }
            else -> "CLOCK_SYNC"
        }
    }

    /**
     * Unlisted work codes report zero channels.
     */
    private fun channelsOf(workCode: Int) = when (workCode) {
        0x0, 0x1, 0x8 -> 1
        0x2, 0x3, 0x6, 0xB -> 4
        0x4, 0x5, 0x9 -> 3
        else -> 0
    }

    /**
     * The rate code is three bits, so codes 5..7 fall outside every table and return 0.0.
     */
    private fun sampleIntervalMs(workCode: Int, sampleRateCode: Int): Double {
        val table = when (workCode) {
            0x8 -> doubleArrayOf(100.0, 40.0, 20.0, 10.0, 4.0)
            0x0, 0x1 -> doubleArrayOf(4.0, 2.0, 1.0, 0.5, 0.25)
            0x2, 0x3, 0xB -> doubleArrayOf(4.0, 2.0, 1.0, 0.5, 0.25)
            0x4 -> doubleArrayOf(40.0, 20.0, 10.0, 4.0, 2.0)
            0x5, 0x6 -> doubleArrayOf(10.0, 4.0, 2.0, 1.0, 0.5)
            else -> doubleArrayOf(4.0, 2.0, 1.0, 0.5, 0.25)
        }
        return if (sampleRateCode in table.indices) table[sampleRateCode] else 0.0
    }

    /**
     * Only codes 0..6 have entries; code 7 maps to 0 dB.
     */
    private fun gainDbOf(code: Int) = intArrayOf(0, 6, 12, 18, 24, 30, 36).getOrElse(code) { 0 }
    /**
     * The caller passes the value already masked with 0x70.
     */
    private fun channelText(code: Int) = when (code) { 0x00 -> "内置"; 0x10 -> "内置低频"; 0x70 -> "外置"; else -> "未知" }

    /**
     * Bit 7 marks a valid fix, bits 5..6 the quality, bit 4 3D and the low nibble the satellite
     * count: 0xB8 gives "3D · 标准 · 8 星".
     */
    private fun gnssTextOf(raw: Int): String {
        val valid = raw and 0x80 != 0; if (!valid) return "无定位"
        val quality = (raw ushr 5) and 0x03; val mode = if (raw and 0x10 != 0) "3D" else "2D"; val sats = raw and 0x0F
        return "$mode · ${ when (quality) { 1 -> "标准"; 2 -> "差分"; 3 -> "估算"; else -> "无" } } · $sats 星"
    }

    /**
     * Only the low three bits are read.
     */
    private fun storageTextOf(code: Int): String = when (code and 0x07) {
        0 -> "已关闭"; 1 -> "初始化失败"; 2 -> "无 FAT32 分区"; 3 -> "FAT32 不可用"; 4 -> "读写错误"; 5 -> "正常"; 6 -> "空间不足"; else -> "未知"
    }

    /**
     * The low 28 bits hold degrees times 1e6 plus minutes times 1e4, converted to decimal degrees;
     * a sign nibble of 2 negates, so 31300000 with sign 2 gives -31.5, and zero magnitude gives
     * null.
     */
    fun decodeCoordinate(word: Long): Double? {
        val mag = word and 0x0FFF_FFFFL; val sign = (word ushr 28).toInt() and 0x0F
        if (mag == 0L) return null
        val deg = floor(mag / 1_000_000.0); val frac = mag / 1_000_000.0 - deg
        val value = deg + frac * 100.0 / 60.0
        return if (sign == 0x02) -value else value
    }

    private fun parseFwVerBlock(buf: ByteArray): List<String> {
        // If bytes 2..7 are all ASCII digits, all eight bytes are returned as text with empty SD
        // version and project "0"; otherwise bytes 0..2 become two-digit decimals, byte 3 hex, and
        // bytes 4..5 a little-endian project number, e.g. 34 12 gives 4660.
        val b = IntArray(8) { u8(buf, 0x30 + it) }
        val ascii = (2 until 8).all { b[it] in 0x30..0x39 }
        if (ascii) return listOf(b.sliceArray(0 until 8).map { it.toChar() }.joinToString(""), "", "0")
        return listOf(String.format(Locale.US, "%02d%02d%02d", b[0], b[1], b[2]), String.format(Locale.US, "%02X", b[3]), ((b[5] shl 8) or b[4]).toString())
    }

    /**
     * Zero-padded to at least eight uppercase hex digits.
     */
    fun toSnHex(sn: Long): String = String.format(Locale.US, "%08X", sn)

    /**
     * Null becomes empty; " sn: 1a2b " is trimmed, uppercased, stripped of spaces and the SN:
     * prefix, then padded to "00001A2B"; anything other than 1 to 16 hex digits gives "".
     */
    fun normalizeSn(raw: String?): String {
        val t = (raw ?: "").trim().uppercase().replace(" ", "").let { if (it.startsWith("SN:")) it.substring(3).trim() else it }
        if (!t.matches(Regex("^[0-9A-F]{1,16}$"))) return ""
        return if (t.length <= 8) t.padStart(8, '0') else t
    }

    private fun toHex(bytes: ByteArray): String = buildString {
        // Uppercase byte pairs separated by single spaces, with none after the last.
        bytes.forEachIndexed { i, b -> append(String.format(Locale.US, "%02X", b.toInt() and 0xFF)); if (i < bytes.size - 1) append(' ') }
    }

    // ---- 小端读取 ----
    private fun u8(buf: ByteArray, off: Int): Int = buf[off].toInt() and 0xFF
    /**
     * Little-endian: the lower-addressed byte is the low byte.
     */
    private fun readU16(buf: ByteArray, off: Int): Int = u8(buf, off) or (u8(buf, off + 1) shl 8)
    /**
     * Built in Long so a set top bit stays positive; bytes 78 56 34 12 give 0x12345678.
     */
    private fun readU32(buf: ByteArray, off: Int): Long =
        u8(buf, off).toLong() or (u8(buf, off + 1).toLong() shl 8) or (u8(buf, off + 2).toLong() shl 16) or (u8(buf, off + 3).toLong() shl 24)
}
