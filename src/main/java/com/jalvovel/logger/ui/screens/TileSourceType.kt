/*
 * Lists the selectable map tile sources, each with a display label.
 */
package com.jalvovel.logger.ui.screens

enum class TileSourceType(val label: String) {
    TIANDITU_VEC("天地图矢量"),
    TIANDITU_IMG("天地图影像"),
    OSM_DE("OpenStreetMap DE"),
    OSM_ORG("OpenStreetMap ORG"),
    OSM_JP("OpenStreetMap JP"),
}
