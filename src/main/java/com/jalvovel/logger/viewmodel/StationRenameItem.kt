/*
 * Immutable record pairing a station id with its old and new names and a conflict flag.
 */
package com.jalvovel.logger.viewmodel

data class StationRenameItem(
    val id: Long,
    val oldName: String,
    val newName: String,
    val conflict: Boolean
)
