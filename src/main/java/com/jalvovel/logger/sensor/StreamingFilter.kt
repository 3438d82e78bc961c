package com.jalvovel.logger.sensor

import kotlin.math.max

/**
 * 올인원 스트리밍 신호 처리기.
 *
 * 한 번의 filter() 호출로 DC 제거와 대역통과(bandpass) 필터링을 동시에 수행한다.
 *
 * ─ DC 제거 (항상 적용)
 *   지수 이동 평균(EMA) 기준점을 천천히 추적하고, 현재 입력값에서 이 기준점을 빼낸다.
 *
 * ─ 대역통과 (lowHz / highHz 설정값 사용)
 *   lowHz ≤ 0 이고 highHz가 0 이하이거나 Nyquist (SR/2) 이상이면 필터링을 건너뛴다.
 *   그 외의 경우 1차 LPF (–3 dB @ highHz) → 1차 HPF (–3 dB @ lowHz) 를 직렬 연결한다.
 */
class StreamingFilter(private val sampleRateHz: Float) {

    // ─── DC 제거 EMA 기준값 ──────────────────────────────────────────────
    private var dcMean = 0f
    /**
     * Time constant is about 1 / 0.002 = 500 samples, or 10 s at 50 Hz, so slow drift is removed
     * but real motion is mostly kept.
     */
    private val dcAlpha = 0.002f // 기준값 추적용 EMA 계수

    // ─── 필터 단계 상태 ──────────────────────────────────────────────────
    private var prevX = 0f
    private var prevY = 0f
    /**
     * prevY holds the lowpass state; prevX and prevY2 hold the highpass input and output. They
     * persist across lowHz/highHz changes until reset().
     */
    private var prevY2 = 0f

    /** 설정을 통해 동적으로 변경될 대역통과 하한 주파수 (Hz) */
    var lowHz  = 0f

    /** 설정을 통해 동적으로 변경될 대역통과 상한 주파수 (Hz) */
    var highHz = 0f

    /**
     * 샘플 한 개를 필터링하고 DC가 제거된 값을 반환한다.
     * 내부 DC 기준점이 자동으로 추적되므로, 업스트림은 사전 DC 제거 없이 원시 입력을 바로 넣으면 된다.
     */
    fun filter(sample: Float): Float {
        val s = removeDC(sample)
        // Bandpass still runs when lowHz <= 0 but highHz is below Nyquist. In that case the
        // highpass uses a 0.01 Hz floor.
        return if (lowHz <= 0f && (highHz <= 0f || highHz >= sampleRateHz / 2)) {
            // passthrough 범위이거나 설정되지 않았을 때 DC가 제거된 값만 반환
            s
        } else {
            bandpass(s, lowHz, highHz)
        }
    }

    // ─── private 구현 ────────────────────────────────────────────────────

    private fun removeDC(sample: Float): Float {
        dcMean += dcAlpha * (sample - dcMean)
        return sample - dcMean
    }

    private fun bandpass(raw: Float, lowHz: Float, highHz: Float): Float {
        // LP(highHz) 단계를 먼저 통과시킨 후, HP(lowHz) 단계를 적용한다.
        // highHz ≤ 0 이면 상한 없음: Nyquist 로 처리한다.
        val lpOut = lowpass(raw, if (highHz > 0f) minOf(highHz, sampleRateHz / 2) else sampleRateHz / 2)

        // HP 1차: 연속 신호 전달 함수 H(s) = s / (s + ωc), 이를 이산 RC 형태로 변환
        val rc = 1f / (2f * Math.PI.toFloat() * max(lowHz, 0.01f))
        val dt = 1f / sampleRateHz
        // Example: lowHz 1 Hz at 50 Hz gives rc ≈ 0.159, dt 0.02, alpha ≈ 0.888.
        val alpha = rc / (rc + dt)

        val y = alpha * (prevY2 + lpOut - prevX)
        prevX = lpOut
        prevY2 = y
        return y
    }

    /**
     * 1차 저역 통과 필터 (LPF)
     * 전달 함수: H(s) = ωc / (s + ωc)
     */
    private fun lowpass(sample: Float, cutoffHz: Float): Float {
        val rc = 1f / (2f * Math.PI.toFloat() * cutoffHz)
        val dt = 1f / sampleRateHz
        // Example: 10 Hz cutoff at 50 Hz gives rc ≈ 0.0159, alpha ≈ 0.557.
        val alpha = dt / (rc + dt)
        val y = prevY + alpha * (sample - prevY)
        prevY = y
        return y
    }

    /** 모든 필터 상태 초기화 */
    fun reset() {
        dcMean = 0f; prevX = 0f; prevY = 0f; prevY2 = 0f
    }
}
