/*
 * Holds one planned rename produced by compute, keyed by station id.
 */
package com.jalvovel.logger.utils

data class StationNameRename(
    val id: Long,
    val oldName: String,
    val newName: String,
    val conflict: Boolean  // 替换后与另一台站同名
)
