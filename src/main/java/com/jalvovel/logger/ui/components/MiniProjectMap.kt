/*
 * Shows a small, non-interactive-looking map of project stations on satellite tiles with a label
 * layer, drawing one colored dot per station that has coordinates. The composable filters the
 * stations, builds a fingerprint string of their ids and positions, and hands both to an
 * AndroidView. Markers are rebuilt on every update, while the viewport is refitted only when the
 * fingerprint stored in the view's tag changes.
 */
package com.jalvovel.logger.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvovel.logger.data.InstrumentType
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.utils.TiandituLayers
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * 嵌入的迷你项目地图，只显示有坐标的站点，尺寸由 modifier 控制。
 */
@Composable
fun MiniProjectMap(
    stations: List<Station>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val context = LocalContext.current
    // A station at exactly latitude 0 and longitude 0 counts as having no coordinates and is left
    // off the map.
    val located = remember(stations) { stations.filter { it.latitude != 0.0 || it.longitude != 0.0 } }
    // 站点集合变化时才重新缩放视野
    val fitKey = remember(located) { located.joinToString("|") { "${it.id}:${it.latitude}:${it.longitude}" } }

    AndroidView(
        modifier = modifier,
        factory = { ctx: Context ->
            MiniMapView(ctx) { onClick() }.apply {
                setTileSource(
                    TiandituLayers.base(
                        "img_w",
                        "img",
                        "天地图影像",
                    )
                )
                TiandituLayers.attachLabels(
                    ctx, this,
                    "cia_w",
                    "cia",
                )
                setMultiTouchControls(true)
                setBuiltInZoomControls(false)
                setMinZoomLevel(2.0)
                setMaxZoomLevel(18.0)
                isClickable = false
                buildMiniMarkers(this, located)
                zoomMiniFit(this, located)
                // The tag holds the fingerprint the viewport was last fitted to, so the update
                // block can compare against it.
                tag = fitKey
            }
        },
        update = { map ->
            map.overlays.removeAll { it is Marker }
            buildMiniMarkers(map, located)
            if (map.tag != fitKey) {
                // The tag is updated before fitting, so later recompositions with the same station
                // set skip the refit.
                map.tag = fitKey
                zoomMiniFit(map, located)
            }
            map.invalidate()
        },
    )
}

// ── 迷你点击拦截 MapView ──────────────────────────────────────────────────

@SuppressLint("ViewConstructor")
private class MiniClickMapView(
    context: Context,
    private val onClick: () -> Unit,
) : MapView(context) {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is consumed here and only a finger lift becomes onClick, so MapView, which
        // runs its own drag and pinch handling only for events left unhandled, never moves.
        if (event.action == MotionEvent.ACTION_UP) onClick()
        return true
    }
}

// ── 迷你标记构建 ──────────────────────────────────────────────────────────

private fun buildMiniMarkers(map: MapView, stations: List<Station>) {
    if (stations.isEmpty()) return
    // Marker size is 20 dp in pixels, so at density 2.0 each bitmap is 40 by 40 pixels.
    val ds = (20 * map.context.resources.displayMetrics.density).toInt()
    for (s in stations) {
        // A station whose instrument type has no primary type gets the custom type's color.
        val color = InstrumentType.primaryOf(s.instrumentType)?.color ?: InstrumentType.CUSTOM.color
        val bmp = makeMiniMarkerBitmap(ds, color.toInt())
        val drawable = BitmapDrawable(map.context.resources, bmp).apply { setBounds(0, 0, ds, ds) }
        map.overlays.add(Marker(map).apply {
            position = GeoPoint(s.latitude, s.longitude)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = s.name
            icon = drawable
        })
    }
}

private fun makeMiniMarkerBitmap(size: Int, color: Int): Bitmap {
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    // With a 40-pixel bitmap, the circle has radius 15.2 and the 4-pixel white stroke reaches 17.2
    // from the center, so the ring stays inside the 20-pixel half-width.
    c.drawCircle(size / 2f, size / 2f, size * 0.38f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.FILL
    })
    c.drawCircle(size / 2f, size / 2f, size * 0.38f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE; style = Paint.Style.STROKE; strokeWidth = size * 0.1f
    })
    return bmp
}

private fun zoomMiniFit(map: MapView, stations: List<Station>) {
    if (stations.isEmpty()) return
    val pts = stations.map { GeoPoint(it.latitude, it.longitude) }
    // A single point has a zero-sized bounding box, so it is centered at fixed zoom 14 instead of
    // being fitted.
    if (pts.size == 1) { map.controller.setCenter(pts[0]); map.controller.setZoom(14.0) }
    else map.post {
        // Fitting is posted to run later on the UI thread; if it throws, the zoom falls back to 10
        // and the center is left unchanged.
        try {
            val box = BoundingBox.fromGeoPoints(pts)
            @Suppress("DEPRECATION")
            map.zoomToBoundingBox(incMiniScale(box, 1.3f), false, 0)
        } catch (_: Exception) { map.controller.setZoom(10.0) }
    }
}

/**
 * Scales the box about its center and clamps it to latitude ±85 and longitude ±180. Example:
 * latitudes 30 to 31 at scale 1.3 give center 30.5 and half-span 0.65, so the result spans 29.85
 * to 31.15.
 */
private fun incMiniScale(box: BoundingBox, scale: Float): BoundingBox {
    val lc = (box.latNorth + box.latSouth) / 2.0
    val oc = (box.lonEast  + box.lonWest)  / 2.0
    val ls = (box.latNorth - box.latSouth) * scale / 2.0
    val os = (box.lonEast  - box.lonWest)  * scale / 2.0
    return BoundingBox(minOf(lc + ls, 85.0), minOf(oc + os, 180.0), maxOf(lc - ls, -85.0), maxOf(oc - os, -180.0))
}
