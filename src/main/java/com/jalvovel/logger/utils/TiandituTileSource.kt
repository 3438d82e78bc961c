/*
 * Builds osmdroid tile requests for the Tianditu WMTS GetTile endpoint, for zoom levels 0 to 18
 * with 256-pixel tiles, and appends the API key from BuildConfig.
 */
package com.jalvovel.logger.utils

import com.jalvovel.logger.BuildConfig
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * 天地图WMTS瓦片源 — 用于 osmdroid MapView。
 */
class TiandituTileSource(
    private val layerPath: String,
    private val layerName: String,
    displayName: String,
) : OnlineTileSourceBase(
    displayName, 0, 18, 256, ".png",
    arrayOf("https://t0.tianditu.gov.cn/"),
    "© 天地图"
) {
    override fun getTileURLString(pMapTileIndex: Long): String {
        val z = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        // Spreads requests over hosts t0 to t7: tile x=5, y=6 gives 11 % 8 = 3, so host t3.
        val s = (x + y) % 8
        val tk = BuildConfig.TIANDITU_KEY
        return "https://t$s.tianditu.gov.cn/$layerPath/wmts?" +
                "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0" +
                "&LAYER=$layerName&STYLE=default&TILEMATRIXSET=w" +
                "&FORMAT=tiles&TILEMATRIX=$z&TILEROW=$y&TILECOL=$x" +
                "&tk=$tk"
    }
}
