package com.jalvovel.logger.rtk

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Incremental extractor for binary frames starting with the sync bytes
 * `0xAA 0x44`, pulling receiver positions out of a raw byte stream.
 *
 * Frame layout (little-endian):
 * ```
 *   0..1   Sync `0xAA 0x44`
 *   4..5   Message type
 *   6..7   Payload length
 *   0..23  Header (24 bytes)
 *   24+    Payload
 *   end    4-byte CRC (skipped, not verified)
 * ```
 *
 * Only position messages (type 2118) are decoded; every other frame is
 * skipped by its length.
 */
class A44FrameParser {
    /**
     * Unconsumed bytes from the previous feed, prepended to the next chunk so frames split across
     * reads still parse.
     */
    private var buffer = ByteArray(0)

    /** Discard any pending partial frames (e.g. when the stream restarts). */
    fun reset() {
        buffer = ByteArray(0)
    }

    fun feed(data: ByteArray): List<RtkFix> {
        // Empty input leaves the pending bytes untouched.
        if (data.isEmpty()) return emptyList()
        val merged = ByteArray(buffer.size + data.size)
        System.arraycopy(buffer, 0, merged, 0, buffer.size)
        System.arraycopy(data, 0, merged, buffer.size, data.size)

        val out = ArrayList<RtkFix>(2)
        var i = 0
        // 8 bytes are needed to read the sync, type and length fields.
        while (i + 8 <= merged.size) {
            if (u8(merged, i) != MAGIC0 || u8(merged, i + 1) != MAGIC1) {
                i++
                continue
            }
            val payloadLen = u16Le(merged, i + 6)
            // A zero or over-1000 length marks a false sync, so skip one byte and keep scanning.
            if (payloadLen !in 1..MAX_PAYLOAD) {
                i++
                continue // bogus length → resync next byte
            }
            // Example: payload length 72 gives 72 + 24 + 4 = 100 bytes from the sync.
            val frameLen = payloadLen + HEADER_LEN + CRC_LEN
            // Bytes from this sync on are kept and retried on the next feed.
            if (i + frameLen > merged.size) break // partial frame → wait for more bytes
            if (u16Le(merged, i + 4) == TYPE_POSITION && payloadLen >= MIN_POSITION_PAYLOAD) {
                parsePosition(merged, i + HEADER_LEN)?.let(out::add)
            }
            // Whole frames are skipped, so payload bytes are never scanned for a sync.
            i += frameLen
        }

        buffer = if (i >= merged.size) ByteArray(0) else merged.copyOfRange(i, merged.size)
        if (buffer.size > 4096) buffer = buffer.copyOfRange(buffer.size - 1024, buffer.size)
        return out
    }

    /** Position payload: fix type (u32), then lat/lon/alt doubles at +8, +16, +24. */
    private fun parsePosition(d: ByteArray, payloadOffset: Int): RtkFix? {
        if (payloadOffset + MIN_POSITION_PAYLOAD > d.size) return null

        val rawFix = u32Le(d, payloadOffset)
        val lat = readF64Le(d, payloadOffset + 8)
        val lon = readF64Le(d, payloadOffset + 16)
        val alt = readF64Le(d, payloadOffset + 24)

        if (!lat.isFinite() || !lon.isFinite()) return null
        // Out-of-range rejection.
        if (lat <= -90.0 || lat >= 90.0 || lon <= -180.0 || lon >= 180.0) return null

        return RtkFix(
            latitude = lat,
            longitude = lon,
            altitude = if (alt.isFinite()) alt else 0.0,
            fixType = binaryFixType(rawFix.toInt()),
            timestampMs = System.currentTimeMillis(),
            valid = true,
        )
    }

    private fun u8(d: ByteArray, off: Int): Int = d[off].toInt() and 0xFF
    private fun u16Le(d: ByteArray, off: Int): Int = u8(d, off) or (u8(d, off + 1) shl 8)
    private fun u32Le(d: ByteArray, off: Int): Long =
        (u8(d, off).toLong()) or
        (u8(d, off + 1).toLong() shl 8) or
        (u8(d, off + 2).toLong() shl 16) or
        (u8(d, off + 3).toLong() shl 24)

    private fun readF64Le(d: ByteArray, off: Int): Double =
        ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).getDouble(off)

    companion object {
        private const val MAGIC0 = 0xAA
        private const val MAGIC1 = 0x44
        private const val HEADER_LEN = 24
        private const val CRC_LEN = 4
        private const val MAX_PAYLOAD = 1000
        private const val MIN_POSITION_PAYLOAD = 32
        private const val TYPE_POSITION = 2118
    }
}
