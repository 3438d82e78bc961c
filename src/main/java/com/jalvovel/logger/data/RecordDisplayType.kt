/*
 * A closed set of stateless display kinds for a record, so a when over them can be exhaustive
 * without an else branch.
 */
package com.jalvovel.logger.data

sealed class RecordDisplayType {
    object Note : RecordDisplayType()
    object Photo : RecordDisplayType()
    object Video : RecordDisplayType()
    object Location : RecordDisplayType()
    object Scan : RecordDisplayType()
    object RtkLocation : RecordDisplayType()
    object Audio : RecordDisplayType()
    object DeviceStatus : RecordDisplayType()
}
