/*
 * Converts latitude/longitude pairs between three datum conventions. wgs84ToGcj02 adds latitude
 * and longitude offsets built from polynomial and sine terms. gcj02ToBd09 perturbs the point in
 * polar form and shifts it. wgs84ToBd09 chains the two. Every function is pure and keeps no state.
 */
package com.jalvovel.logger.utils

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标系转换：WGS-84 → GCJ-02（高德等）→ BD-09（百度）。
 * 中国境外的点不加偏移，原样返回。
 */
object CoordinateConverter {

    data class LatLng(val latitude: Double, val longitude: Double)

    /** 克拉索夫斯基椭球长半轴与偏心率平方 */
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323
    private const val X_PI = PI * 3000.0 / 180.0

    fun wgs84ToGcj02(lat: Double, lon: Double): LatLng {
        // Example: lat 51.5, lon -0.1 has lon below 72.004, so the input comes back unchanged.
        // gcj02ToBd09 makes no such check.
        if (outOfChina(lat, lon)) return LatLng(lat, lon)
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Dividing by the meridian and parallel radii of curvature at this latitude turns the
        // transform outputs into degree offsets.
        val dLat = transformLat(lon - 105.0, lat - 35.0) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        val dLon = transformLon(lon - 105.0, lat - 35.0) * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return LatLng(lat + dLat, lon + dLon)
    }

    fun gcj02ToBd09(lat: Double, lon: Double): LatLng {
        // Radius z and angle theta each get a small perturbation that depends on latitude or
        // longitude. The point is then converted back to Cartesian form with a fixed offset added.
        val z = sqrt(lon * lon + lat * lat) + 0.00002 * sin(lat * X_PI)
        val theta = atan2(lat, lon) + 0.000003 * cos(lon * X_PI)
        return LatLng(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }

    fun wgs84ToBd09(lat: Double, lon: Double): LatLng {
        val gcj = wgs84ToGcj02(lat, lon)
        return gcj02ToBd09(gcj.latitude, gcj.longitude)
    }

    private fun outOfChina(lat: Double, lon: Double): Boolean =
        lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun transformLat(x: Double, y: Double): Double {
        // Both transforms take offsets from the reference point that wgs84ToGcj02 passes in. They
        // share the x-dependent sine pair but differ in their polynomial and long-wave terms.
        var r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        r += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return r
    }

    private fun transformLon(x: Double, y: Double): Double {
        var r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        r += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return r
    }
}
