package com.jalvovel.logger.sensor

/**
 * 스펙트로그램의 단일 프레임 (시간축의 한 행).
 * mag[i] = frequency bin i의 진폭 (0..fftSize/2)
 * utcTimeMs: 프레임이 완성된 시점(윈도우 끝)의 UTC 타임스탬프
 */
data class SpectrogramFrame(
    val mag: FloatArray,
    val utcTimeMs: Long,
    /** 이 프레임이 분석한 윈도우의 시작 UTC 시각(ms). windowStartMs~utcTimeMs 구간 */
    val windowStartMs: Long
)
