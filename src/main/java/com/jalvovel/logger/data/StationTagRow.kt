/*
 * Holds a station id with four integer values, compared and copied field by field as a data class.
 */
package com.jalvovel.logger.data

data class StationTagRow(val stationId: Long, val rtk: Int, val photo: Int, val gps: Int, val deviceCount: Int)
