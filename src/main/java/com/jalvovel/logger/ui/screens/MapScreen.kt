package com.jalvovel.logger.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.jalvovel.logger.R
import com.jalvovel.logger.data.InstrumentType
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.navigation.Screen
import com.jalvovel.logger.utils.TiandituLayers
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker

/**
 * MapScreen — 天地图/OSM 地图，标记使用主仪器配色+简称。
 * 触摸事件仅以 DEBUG 级别记录日志：ACTION_POINTER_DOWN、ACTION_UP
 * 重叠标记：同一位置多个测站时弹出列表选择
 *
 * @param stations   测站列表
 * @param tileSourceType 瓦片源类型（影响 TileSource 与缩放范围）
 * @param projectId  项目 ID（用于 Capture 路由）
 * @param navController 导航控制器
 * @param onBack     返回按钮回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    stations: List<Station>,
    tileSourceType: TileSourceType = TileSourceType.TIANDITU_IMG,
    projectId: Long,
    navController: NavHostController,
    onBack: () -> Unit
) {
    // A station counts as having no position only when both latitude and longitude are exactly
    // 0.0; a station at latitude 0.0 with a non-zero longitude is kept.
    val stationsWithCoords = remember(stations) {
        stations.filter { !(it.latitude == 0.0 && it.longitude == 0.0) }
    }
    // Keyed by id so the marker click handler can look the station up again; on duplicate ids the
    // last station wins.
    val stationMap = remember(stationsWithCoords) { stationsWithCoords.associateBy { it.id } }
    val context = LocalContext.current
    // The legend key is the primary type's displayName, else the raw instrumentType string, else
    // the "unspecified" text, and each key is added once in first-seen order. The key is then
    // matched back against displayName, so a raw or unspecified key gets "?" and the CUSTOM color,
    // and several such keys give several "?" rows.
    val legendItems = remember(stationsWithCoords) {
        val seen = mutableSetOf<String>(); val items = mutableListOf<Pair<String, Color>>()
        stationsWithCoords.forEach { s -> val t = InstrumentType.primaryOf(s.instrumentType)?.displayName ?: s.instrumentType ?: context.getString(R.string.unspecified)
            if (seen.add(t)) { val inst = InstrumentType.entries.find { it.displayName == t }; items.add(Pair(inst?.shortName ?: "?", Color(inst?.color ?: InstrumentType.CUSTOM.color))) } }
        items
    }
    var selectedStation by remember { mutableStateOf<Station?>(null) }
    // Filled in by the map factory so the locate action in the top bar can reach the MapView; it
    // stays null until that factory has run.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    // Non-null while the overlap picker dialog is showing; it holds the stations listed in it.
    var pickStationGroup by remember { mutableStateOf<List<Station>?>(null) }
    // 预计算重叠标记分组
    val overlapGroups = remember(stationsWithCoords) {
        // Quadratic pass: for each station it collects the other stations within 0.0001 degrees in
        // both latitude and longitude, then appends the station itself. Groups are per station and
        // not transitive. With latitudes 0, 0.00008 and 0.00016, the middle station groups all
        // three, while each outer one groups only itself and the middle. Stations with no
        // neighbour get no entry.
        val g = mutableMapOf<Long, List<Station>>()
        stationsWithCoords.forEach { s ->
            val o = stationsWithCoords.filter { o -> o.id != s.id && kotlin.math.abs(o.latitude - s.latitude) < 0.0001 && kotlin.math.abs(o.longitude - s.longitude) < 0.0001 }
            if (o.isNotEmpty()) g[s.id] = o + s
        }
        g
    }

    // Remembered per type so that both factory and update pass the same tile source object to
    // setTileSource.
    val tileSource = remember(tileSourceType) { createTileSource(tileSourceType) }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    navigationIcon = { MapScreenNavigationIcon(onBack)() },
                    actions = { MapScreenLocateButton(context, mapViewRef)(this) }
                )
            }
        ) { padding ->
            if (stationsWithCoords.isEmpty()) {
                // With no stations left after the filter, no MapView is created, so mapViewRef is
                // not set here.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.map_no_stations),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                AndroidView(
                    factory = { ctx ->
                        MapView(ctx).apply {
                            setTileSource(tileSource)
                            setMultiTouchControls(true)
                            setBuiltInZoomControls(false)
                            minZoomLevel = 2.0
                            // The three OSM types get 19, matching the 0–19 range of the OSM tile
                            // sources built below; the Tianditu types get 18.
                            maxZoomLevel = if (tileSourceType == TileSourceType.OSM_DE || tileSourceType == TileSourceType.OSM_ORG || tileSourceType == TileSourceType.OSM_JP) 19.0 else 18.0
                            mapViewRef.value = this
                            // The listener only logs two gesture events and returns false, so the
                            // MapView still handles every touch itself.
                            setOnTouchListener { _, event ->
                                when (event.actionMasked) {
                                    MotionEvent.ACTION_POINTER_DOWN -> { Log.d("MapScreen", "ACTION_POINTER_DOWN pointers=${event.pointerCount} zoom=${this.zoomLevel}") }
                                    MotionEvent.ACTION_UP -> { Log.d("MapScreen", "ACTION_UP zoom=${this.zoomLevel}") }
                                }
                                false
                            }
                            if (tileSourceType == TileSourceType.TIANDITU_VEC) TiandituLayers.attachLabels(ctx, this, "cva_w", "cva")
                            else if (tileSourceType == TileSourceType.TIANDITU_IMG) TiandituLayers.attachLabels(ctx, this, "cia_w", "cia")
                            if (tileSourceType == TileSourceType.TIANDITU_VEC || tileSourceType == TileSourceType.TIANDITU_IMG) overlays.add(CopyrightOverlay(ctx).apply { setCopyrightNotice("© 天地图") })
                            // The callbacks only assign Compose state, and the assignment
                            // recomposes this screen and opens the matching dialog.
                            buildMarkers(this, stationsWithCoords, stationMap, overlapGroups, { pickStationGroup = it }, { selectedStation = it })
                            // Runs once, right after the markers exist, so the first view frames
                            // all stations.
                            zoomFit(this, stationsWithCoords)
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    update = { map ->
                        map.setTileSource(tileSource)
                        map.setMultiTouchControls(true)
                        map.setBuiltInZoomControls(false)
                        map.maxZoomLevel = if (tileSourceType == TileSourceType.OSM_DE || tileSourceType == TileSourceType.OSM_ORG || tileSourceType == TileSourceType.OSM_JP) 19.0 else 18.0
                        TiandituLayers.removeLabels(map)
                        if (tileSourceType == TileSourceType.TIANDITU_VEC) TiandituLayers.attachLabels(map.context, map, "cva_w", "cva")
                        else if (tileSourceType == TileSourceType.TIANDITU_IMG) TiandituLayers.attachLabels(map.context, map, "cia_w", "cia")
                        map.overlays.removeAll { it is Marker || it is CopyrightOverlay }
                        if (tileSourceType == TileSourceType.TIANDITU_VEC || tileSourceType == TileSourceType.TIANDITU_IMG) map.overlays.add(CopyrightOverlay(map.context).apply { setCopyrightNotice("© 天地图") })
                        buildMarkers(map, stationsWithCoords, stationMap, overlapGroups, { pickStationGroup = it }, { selectedStation = it })
                        map.invalidate()
                    }
                )
            }
        }

        // 图例 — 左下角浮动
        if (legendItems.isNotEmpty()) {
            // Placed in the outer Box after the Scaffold, so it floats above the map rather than
            // taking layout space.
            Surface(
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(8.dp)),
                color = Color.White.copy(alpha = 0.92f),
                shadowElevation = 4.dp
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(stringResource(R.string.map_legend), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 4.dp))
                    // Each entry is a short name and its color, drawn as a 10 dp dot followed by
                    // the label.
                    legendItems.forEach { (l, c) ->
                        Row(modifier = Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.size(10.dp).background(c, RoundedCornerShape(5.dp)))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(l, style = MaterialTheme.typography.labelSmall, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    // 重叠标记选择弹窗
    pickStationGroup?.let { group ->
        AlertDialog(onDismissRequest = { pickStationGroup = null }, confirmButton = {},
            dismissButton = { TextButton(onClick = { pickStationGroup = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.map_overlap_title)) },
            text = { Column { group.forEach { s -> Text(s.name, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(10.dp).clickable { pickStationGroup = null; navController.navigate(Screen.Capture.createRoute(projectId, s.id)) }, style = MaterialTheme.typography.bodyLarge); Spacer(modifier = Modifier.height(6.dp)) } } })
    }

    // 点击标记弹窗
    selectedStation?.let { station ->
        AlertDialog(onDismissRequest = { selectedStation = null },
            confirmButton = { Button(onClick = { val s = selectedStation; selectedStation = null; if (s != null) navController.navigate(Screen.Capture.createRoute(projectId, s.id)) }) { Text(stringResource(R.string.map_view_records)) } },
            dismissButton = { TextButton(onClick = { selectedStation = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(station.name) },
            text = { Column { Text(stringResource(R.string.map_coordinates, station.latitude, station.longitude)); if (!station.instrumentType.isNullOrEmpty()) { Spacer(modifier = Modifier.height(4.dp)); Text(stringResource(R.string.map_instrument, station.instrumentType)) } } })
    }
}

/** 瓦片源工厂 */
private fun createTileSource(type: TileSourceType): OnlineTileSourceBase = when (type) {
    // The Tianditu sources come from TiandituLayers.base; the two OSM mirrors are plain XYZ
    // sources with zoom 0–19, 256 px PNG tiles.
    TileSourceType.TIANDITU_VEC -> TiandituLayers.base("vec_w", "vec", "天地图矢量")
    TileSourceType.TIANDITU_IMG -> TiandituLayers.base("img_w", "img", "天地图影像")
    TileSourceType.OSM_DE -> XYTileSource("OSM_DE", 0, 19, 256, ".png", arrayOf("https://tile.openstreetmap.de/"), "© OSM")
    // Uses osmdroid's built-in MAPNIK source for the standard OSM tiles.
    TileSourceType.OSM_ORG -> TileSourceFactory.MAPNIK
    TileSourceType.OSM_JP -> XYTileSource("OSM_JP", 0, 19, 256, ".png", arrayOf("https://tile.openstreetmap.jp/"), "© OSM")
}

/** 构建标记 — 重叠标记弹出列表，否则点击弹窗 */
private fun buildMarkers(
    map: MapView, stations: List<Station>, stationMap: Map<Long, Station>,
    overlapGroups: Map<Long, List<Station>>, onOverlap: (List<Station>) -> Unit,
    onClick: (Station) -> Unit
) {
    // The marker size is 36 dp converted to pixels, for example 108 px at density 3.0; the
    // bitmap's layout and the anchor below are all fractions of this size.
    val size = (36 * map.context.resources.displayMetrics.density).toInt()
    stations.forEach { station ->
        val inst = InstrumentType.primaryOf(station.instrumentType)
        // An unknown or missing type falls back to the CUSTOM color and the label "?", matching
        // the legend's fallback.
        val bmp = makeMarkerBitmap(size, (inst?.color ?: InstrumentType.CUSTOM.color).toInt(), inst?.shortName ?: "?", station.name)
        val icon = BitmapDrawable(map.context.resources, bmp).apply { setBounds(0, 0, bmp.width, bmp.height) }
        val m = Marker(map).apply {
            position = GeoPoint(station.latitude, station.longitude)
            // The triangle's tip, 0.8 of the marker size below the bitmap's top, is placed on the
            // station's coordinate; the name text hangs below it.
            setAnchor(Marker.ANCHOR_CENTER, size * 0.8f / bmp.height)
            // setIcon receives a drawable whose bounds are already set to the full bitmap size.
            title = station.name; this.setIcon(icon)
            // The overlap group takes precedence: a station with near neighbours opens the picker,
            // otherwise its own dialog opens. Returning true marks the tap as handled by this
            // listener.
            setOnMarkerClickListener { _, _ ->
                val og = overlapGroups[station.id]
                // The lookup cannot miss, because the station comes from the same list that built
                // stationMap.
                if (og != null) onOverlap(og) else onClick(stationMap[station.id]!!)
                true
            }
        }
        map.overlays.add(m)
    }
}

/** 创建标记位图 — 仪器色圆形配倒三角，白色粗体简称居中，测站名带阴影显示在下方 */
private fun makeMarkerBitmap(size: Int, color: Int, label: String, stationName: String): Bitmap {
    // Names longer than 10 characters are cut to 10 and given an ellipsis, which keeps the bitmap
    // width bounded.
    val displayName = if (stationName.length > 10) stationName.take(10) + "…" else stationName
    val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        textSize = size * 0.30f; textAlign = Paint.Align.CENTER; isFakeBoldText = true
        setShadowLayer(size * 0.12f, 0f, size * 0.05f, android.graphics.Color.BLACK)
    }
    val bounds = Rect()
    namePaint.getTextBounds(displayName, 0, displayName.length, bounds)
    val nameW = bounds.width(); val nameH = bounds.height()
    // The height is one size for the pin, plus the name's text height, plus another size below.
    // For size 108 and a 25 px name that gives 241 px, with the name baseline at 241 − 16.2 ≈
    // 224.8.
    val h = size + nameH + size
    // The width is at least one size, otherwise the name width plus half a size on each side; the
    // pin is centred horizontally on cx.
    val w = maxOf(size, nameW + size)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val cx = w / 2f

    // 底部实心倒三角
    val path = Path().apply {
        // The base sits at 0.45 of size, inside the circle, and the tip sits at 0.8 of size, the
        // point the anchor places on the coordinate. The triangle is drawn first, so the circle
        // covers its upper part.
        moveTo(cx - size * 0.2f, size * 0.45f)
        lineTo(cx, size * 0.8f)
        lineTo(cx + size * 0.2f, size * 0.45f)
        close()
    }
    c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL })

    // 顶部圆形实心底
    val r = size * 0.38f
    val rectTop = size * 0.04f
    // The circle's centre is at 0.42 of size and its radius is 0.38 of size, so it spans 0.04 to
    // 0.80 of size and its bottom meets the triangle tip.
    c.drawCircle(cx, rectTop + r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL })

    // "简称"白色粗字
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = android.graphics.Color.WHITE; textSize = size * 0.32f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    val r2 = Rect(); textPaint.getTextBounds(label, 0, label.length, r2)
    // The baseline is the circle centre plus half the label's measured height, which centres the
    // label only approximately, because the bounds' top offset is not used.
    c.drawText(label, cx, rectTop + r + r2.height() / 2f, textPaint)

    // 下方白色测站名文字（黑色阴影增强可读性）
    val nameY = h - size * 0.15f
    // The name is drawn last, so its shadow can spill over the space below the pin without
    // covering the circle.
    c.drawText(displayName, cx, nameY, namePaint)

    return bmp
}

/** 缩放至标记适配视图 — 50px 边距 */
private fun zoomFit(map: MapView, stations: List<Station>) {
    val pts = stations.map { GeoPoint(it.latitude, it.longitude) }
    // An empty list leaves the map at its default centre and zoom.
    if (pts.isEmpty()) return
    // A single station gets a fixed zoom of 15, centred on it, because a one-point box has no
    // extent to fit.
    if (pts.size == 1) { map.controller.setCenter(pts[0]); map.controller.setZoom(15.0); return }
    // The fit is posted to the view's message queue, so it runs after the factory returns instead
    // of inside it.
    map.post {
        try {
            // Several stations at one point give a zero-size box, and scaling keeps it zero; any
            // exception from the fit falls back to zoom 10 without recentring.
            val bb = BoundingBox.fromGeoPoints(pts)
            map.zoomToBoundingBox(incScale(bb, 1.3f), true, 50)
        } catch (_: Exception) { map.controller.setZoom(10.0) }
    }
}

/**
 * Scales the box's span about its centre and clamps it to ±85 latitude and ±180 longitude. For
 * example, north 31, south 30, east 121, west 120 at scale 1.3 gives 31.15, 121.15, 29.85, 119.85,
 * in the constructor's north, east, south, west order.
 */
private fun incScale(box: BoundingBox, scale: Float): BoundingBox {
    val lc = (box.latNorth + box.latSouth) / 2; val oc = (box.lonEast + box.lonWest) / 2
    val ls = (box.latNorth - box.latSouth) * scale / 2; val os = (box.lonEast - box.lonWest) * scale / 2
    return BoundingBox((lc + ls).coerceAtMost(85.0), (oc + os).coerceAtMost(180.0), (lc - ls).coerceAtLeast(-85.0), (oc - os).coerceAtLeast(-180.0))
}
