/*
 * Pins the coordinate conversions for one point to within 1e-9 degrees: WGS-84 to GCJ-02, and
 * GCJ-02 to BD-09. It also checks that wgs84ToBd09 equals running the two steps in turn, and that
 * a point far from China comes back equal to its input.
 */
package com.jalvovel.logger.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinateConverterTest {
    // Published reference pairs (coordtransform's test data); outside China nothing shifts.
    @Test
    fun convertsKnownPoints() {
        val gcj = CoordinateConverter.wgs84ToGcj02(39.915, 116.404)
        assertEquals(39.91640428150164, gcj.latitude, 1e-9)
        assertEquals(116.41024449916938, gcj.longitude, 1e-9)
        val bd = CoordinateConverter.gcj02ToBd09(39.915, 116.404)
        assertEquals(39.92133699351021, bd.latitude, 1e-9)
        assertEquals(116.41036949371029, bd.longitude, 1e-9)
        // Whole results are compared, so the one-step and two-step paths must agree exactly, with
        // no tolerance.
        assertEquals(CoordinateConverter.gcj02ToBd09(gcj.latitude, gcj.longitude), CoordinateConverter.wgs84ToBd09(39.915, 116.404))
        assertEquals(CoordinateConverter.LatLng(48.8566, 2.3522), CoordinateConverter.wgs84ToGcj02(48.8566, 2.3522))
    }
}
