/*
 * Takes a WGS-84 point and hands it to a map app, converting it with CoordinateConverter to GCJ-02
 * or BD-09 for the apps that expect those systems, while Google Maps and the system geo intent get
 * the raw values. showNavigation builds a list of options for the installed apps, always ending
 * with the system map, then either shows a picker or, when no known app is found, copies the
 * coordinates and opens the geo chooser directly. The same three coordinate sets are formatted to
 * seven decimals for copying and sharing.
 */
package com.jalvovel.logger.utils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale

/**
 * 地图导航到指定坐标点（WGS-84），支持多地图应用选择。
 * 同时负责默认坐标系（高德GCJ-02 / 百度BD-09）的转换与复制。
 */
object MapNavigator {

    private const val AMAP_PKG = "com.autonavi.minimap"
    private const val BAIDU_PKG = "com.baidu.BaiduMap"
    private const val GOOGLE_PKG = "com.google.android.apps.maps"
    /**
     * Pairs a dialog label with the action to run; the dialog's item index picks the entry, so
     * labels and actions stay in the same order.
     */
    private data class MapOption(val label: String, val run: () -> Unit)

    /**
     * 显示地图选择弹窗并导航
     *
     * @param lat WGS-84 纬度
     * @param lon WGS-84 经度
     * @param name 目标名称（为空白时使用默认名称）
     */
    fun showNavigation(context: Context, lat: Double, lon: Double, name: String) {
        /**
         * Both conversions are done once up front and captured by the option lambdas, which run
         * only after the user picks.
         */
        val gcj = CoordinateConverter.wgs84ToGcj02(lat, lon)
        val bd = CoordinateConverter.wgs84ToBd09(lat, lon)
        val safeName = name.ifBlank { "目标点" }

        val options = mutableListOf<MapOption>()

        if (isInstalled(context, AMAP_PKG)) {
            options.add(
                MapOption("高德地图") {
                    val uri = Uri.parse(
                        "androidamap://navi?sourceApplication=SeisLog&lat=${gcj.latitude}&lon=${gcj.longitude}&dev=0&style=2"
                    )
                    launch(context, Intent(Intent.ACTION_VIEW, uri))
                }
            )
        }

        if (isInstalled(context, BAIDU_PKG)) {
            options.add(
                MapOption("百度地图") {
                    val uri = Uri.parse(
                        "baidumap://map/direction?destination=latlng:${bd.latitude},${bd.longitude}|name:${Uri.encode(safeName)}&coord_type=bd09&mode=driving&src=com.jalvovel.logger"
                    )
                    launch(context, Intent(Intent.ACTION_VIEW, uri))
                }
            )
        }

        if (isInstalled(context, GOOGLE_PKG)) {
            options.add(
                MapOption("Google Maps") {
                    val uri = Uri.parse("google.navigation:q=$lat,$lon")
                    launch(context, Intent(Intent.ACTION_VIEW, uri))
                }
            )
        }

        options.add(
            MapOption("系统地图") {
                launchGeo(context, lat, lon, safeName)
            }
        )

        /**
         * A size of one means only the system map entry was added, i.e. none of the three known
         * packages is installed.
         */
        if (options.size == 1) {
            // The raw name is passed here, not the defaulted one.
            copyCoordinates(context, lat, lon, name)
            Toast.makeText(context, "未检测到地图应用，已复制坐标", Toast.LENGTH_SHORT).show()
            launchGeo(context, lat, lon, safeName)
            return
        }

        AlertDialog.Builder(context)
            .setTitle("选择导航应用")
            .setItems(options.map { it.label }.toTypedArray()) { _: DialogInterface, which: Int ->
                options[which].run()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 复制三套坐标到剪贴板
     */
    fun copyCoordinates(context: Context, lat: Double, lon: Double, name: String) {
        val gcj = CoordinateConverter.wgs84ToGcj02(lat, lon)
        val bd = CoordinateConverter.wgs84ToBd09(lat, lon)
        val text = buildString {
            append("📍 $name\n")
            append("WGS-84: ${lat.fmt()}, ${lon.fmt()}\n")
            append("GCJ-02: ${gcj.latitude.fmt()}, ${gcj.longitude.fmt()}\n")
            append("BD-09: ${bd.latitude.fmt()}, ${bd.longitude.fmt()}")
        }
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("坐标", text))
        Toast.makeText(context, "三套坐标已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * 分享坐标文本
     */
    fun shareCoordinates(context: Context, lat: Double, lon: Double, name: String) {
        val gcj = CoordinateConverter.wgs84ToGcj02(lat, lon)
        val bd = CoordinateConverter.wgs84ToBd09(lat, lon)
        val text = buildString {
            append("📍 $name\n")
            append("WGS-84: ${lat.fmt()}, ${lon.fmt()}\n")
            append("GCJ-02: ${gcj.latitude.fmt()}, ${gcj.longitude.fmt()}\n")
            append("BD-09: ${bd.latitude.fmt()}, ${bd.longitude.fmt()}\n")
            // This marker link lists longitude before latitude, using the GCJ-02 values.
            append("高德: https://uri.amap.com/marker?position=${gcj.longitude},${gcj.latitude}&name=${Uri.encode(name)}")
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "坐标分享 - $name")
        }
        context.startActivity(Intent.createChooser(intent, "分享坐标"))
    }

    fun hasLocation(lat: Double?, lon: Double?): Boolean =
        lat != null && lon != null && (lat != 0.0 || lon != 0.0)

    private fun launch(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "未找到可用地图应用，已复制坐标", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchGeo(context: Context, lat: Double, lon: Double, name: String) {
        // The name inside the parentheses is URI-encoded, and the chooser lets the user pick any
        // app that handles geo URIs.
        val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(name)})")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(Intent.createChooser(intent, "选择地图应用"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "未检测到地图应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isInstalled(context: Context, pkg: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which the catch turns into false.
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Locale.US keeps a decimal point whatever the device locale, e.g. 39.9 becomes "39.9000000".
     */
    private fun Double.fmt(): String = String.format(Locale.US, "%.7f", this)
}
