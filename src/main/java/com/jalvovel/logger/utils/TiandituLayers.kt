package com.jalvovel.logger.utils

import android.content.Context
import android.graphics.Color
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay

/**
 * 天地图图层工厂：底图 + 注记叠加层。
 */
object TiandituLayers {

    /** 创建天地图底图源 */
    fun base(layerPath: String, layerName: String, displayName: String): TiandituTileSource {
        return TiandituTileSource(layerPath, layerName, displayName)
    }

    /** 将天地图注记层（标签/路网/边界/地名）作为叠加层添加到地图上 */
    fun attachLabels(context: Context, map: MapView, layerPath: String, layerName: String): TilesOverlay {
        val source = TiandituTileSource(layerPath, layerName, "天地图注记")
        val provider = MapTileProviderBasic(context, source)
        val overlay = TilesOverlay(provider, context)
        // 加载中的背景与网格线设为透明
        overlay.loadingBackgroundColor = Color.TRANSPARENT
        overlay.loadingLineColor = Color.TRANSPARENT
        // 插入到叠加层列表最前面（最先绘制）
        map.overlays.add(0, overlay)
        return overlay
    }

    /** 移除所有瓦片叠加层（注记层） */
    fun removeLabels(map: MapView) {
        // This removes every TilesOverlay on the map, including ones not added by attachLabels,
        // and detaches each, stopping its tile provider's downloads and freeing its cache.
        map.overlays.filterIsInstance<TilesOverlay>().forEach { it.onDetach(map) }
        map.overlays.removeAll { it is TilesOverlay }
    }
}
