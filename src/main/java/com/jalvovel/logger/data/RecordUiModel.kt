package com.jalvovel.logger.data

/**
 * Pairs a stored record with the texts and flags shown for it.
 */
data class RecordUiModel(
    val record: Record,
    val displayType: RecordDisplayType,
    val thumbnailPath: String?,
    val titleText: String,
    val subtitleText: String,
    val extraInfo: String?,
    val showSetAsStationName: Boolean
)
