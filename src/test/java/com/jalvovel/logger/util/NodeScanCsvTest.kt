/*
 * Checks the node-scan CSV built from two scan items. The text starts with a byte-order mark and a
 * 23-column header. A's row comes first though its item is passed second, and a model holding
 * quotes and a comma is quoted with its quotes doubled. The expected rows also pin the number
 * formats and the unknown values: battery -1 gives an empty field, 7.984 V gives 7.98, and point
 * 12.0 gives 12. The last column is filled only for serials the map gives a time for.
 */
package com.jalvovel.logger.util

import com.jalvovel.logger.gdst.GdstScanItem
import com.jalvovel.logger.gdst.GdstStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeScanCsvTest {
    @Test
    fun headerQuotingSortingAndNumbers() {
        val b = GdstStatus(sn = "b0000002", model = "X \"1\", 5Hz", batteryPercent = -1, batteryVoltage = 7.984, temperature = 25.0,
            workState = "READY", samplingIntervalMs = 0.25, channels = 3, line = 100.25, point = 12.0)
        val a = GdstStatus(sn = "A0000001", batteryPercent = 0, gainDb = 12, extraText = "x\ny")
        // Only b0000002 has a time in the map, so only its row ends with a formatted date. Time 0
        // is rendered in the default zone, hence the regex instead of a fixed string.
        val csv = NodeScanCsv.build(listOf(GdstScanItem("m2", "", -70, b), GdstScanItem("m1", "", -60, a)), mapOf("b0000002" to 0L))
        val lines = csv.split("\r\n")
        assertEquals("\uFEFF" + NodeScanCsv.HEADER, lines[0])
        assertEquals(23, NodeScanCsv.HEADER.split(",").size)
        // A's extra text holds a newline and is written quoted, with the newline kept inside the
        // field.
        assertEquals("1,A0000001,,未知,0,0.00,0.0,0,,,,,12,,0,0,0,,,\"x\ny\",-60,m1,", lines[1])
        assertTrue(lines[2], lines[2].matches(Regex(
            "2,b0000002,\"X \"\"1\"\", 5Hz\",就绪,,7\\.98,25\\.0,0,,,0\\.25,3,,,0,100\\.25,12,,,,-70,m2,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // The final CRLF leaves an empty last element after the split.
        assertEquals("", lines[3])
    }
}
