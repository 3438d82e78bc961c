/*
 * Defines every navigation destination as a singleton that carries a route string. Destinations
 * without arguments use a fixed route. Destinations with arguments pair a pattern holding brace
 * placeholders with a createRoute that fills those placeholders with concrete ids. The pattern is
 * the form registered as the destination, and createRoute's output is the form passed when
 * navigating, so the two must keep the same segments in the same order.
 */
package com.jalvovel.logger.navigation

/** 导航路由定义 */
sealed class Screen(val route: String) {
    /** 工程列表 */
    object Projects : Screen("projects")

    /** 设备扫描 */
    object DeviceScan : Screen("device_scan")

    /** 传感器列表 */
    object SensorList : Screen("sensor_list")

    /** 传感器监测详情：传入 sensorType */
    object SensorMonitor : Screen("sensor_monitor/{sensorType}") {
        /**
         * Fills the single placeholder, so sensorType 3 gives "sensor_monitor/3".
         */
        fun createRoute(sensorType: Int) = "sensor_monitor/$sensorType"
    }

    /** 设置 */
    object Settings : Screen("settings")

    // ===== 以下路由带参数 =====

    /** 管理页面（传入 projectId） */
    object Management : Screen("management/{projectId}") {
        /**
         * For example, projectId 42 gives "management/42".
         */
        fun createRoute(projectId: Long) = "management/$projectId"
    }

    /** 地图查看 */
    object Map : Screen("map/{projectId}") {
        fun createRoute(projectId: Long) = "map/$projectId"
    }

    /** 测站检查（传入 projectId） */
    object StationCheck : Screen("station_check/{projectId}") {
        fun createRoute(projectId: Long) = "station_check/$projectId"
    }

    /** 添加设备（传入 stationId） */
    object AddDevice : Screen("add_device/{stationId}") {
        fun createRoute(stationId: Long) = "add_device/$stationId"
    }

    /** RTK 定位（传入 projectId 和 stationId） */
    object Rtk : Screen("rtk/{projectId}/{stationId}") {
        /**
         * The argument order follows the pattern, projectId first and then stationId, so
         * createRoute(5, 12) gives "rtk/5/12". Swapping the arguments still yields a well-formed
         * route, but with the two ids exchanged.
         */
        fun createRoute(projectId: Long, stationId: Long) = "rtk/$projectId/$stationId"
    }

    /** 数据采集（传入 projectId 和 stationId） */
    object Capture : Screen("capture/{projectId}/{stationId}") {
        /**
         * Same two-segment layout as Rtk, so the same argument order applies.
         */
        fun createRoute(projectId: Long, stationId: Long) = "capture/$projectId/$stationId"
    }

    /** 设备页面（传入 deviceId） */
    object Device : Screen("device/{deviceId}") {
        fun createRoute(deviceId: Long) = "device/$deviceId"
    }

    /** 语音转文字（传入录音记录的 recordId） */
    object AudioToText : Screen("audio_to_text/{recordId}") {
        /**
         * The id refers to a recording's record, the same Long id used by the record repository.
         */
        fun createRoute(recordId: Long) = "audio_to_text/$recordId"
    }
}
