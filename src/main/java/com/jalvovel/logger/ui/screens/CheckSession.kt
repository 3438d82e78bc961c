package com.jalvovel.logger.ui.screens

/** 一次查台会话 */
internal data class CheckSession(
    val projectId: Long,
    val startedAt: Long,
    val updatedAt: Long,
    val found: Map<Long, CheckFound> = emptyMap(),   // key = stationId
    val finishedAt: Long = 0L,
)
