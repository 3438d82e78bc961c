package com.jalvovel.logger.sensor

/**
 * 스펙트로그램 엔진.
 *
 * 원시 샘플을 링 버퍼에 쌓다가 [hopSize] 샘플마다 FFT를 실행한다.
 * 결과 행은 주파수 축 배열 mag[0..fftSize/2]로 저장되며,
 * 각 행에는 프레임이 완성된 시점(윈도우 끝)의 UTC 시각이 태깅된다.
 *
 * 설정:
 * - [fftSize]: FFT 길이 (기본 256)
 * - [hopSize]: 프레임 간 hop 크기 (기본 128, 50% 오버랩)
 * - [sampleRateHz]: 센서 샘플링 레이트 (윈도우 길이와 워터폴 행 수 계산용)
 */
class SpectrogramEngine(
    val fftSize: Int = 256,
    private val hopSize: Int = 128,
    private val sampleRateHz: Float = 50f
) {
    private val ringBuffer = FloatArray(fftSize)
    private var writePos = 0
    private var samplesSinceLastFrame = 0

    // 누적 스펙트럼 행 리스트 (오래된 것부터 앞에)
    private val frames = ArrayList<SpectrogramFrame>()

    // 첫 프레임은 0으로 채워서 버림
    private var isFirstFrame = true

    /** 윈도우 한 개의 시간적 범위 (ms) */
    private val windowDurationMs = (fftSize / sampleRateHz * 1000).toLong()

    /**
     * 샘플 한 개를 투입하고, 새 프레임이 완성된 경우 true를 반환한다.
     * 완성되지 않은 경우 false.
     */
    fun feed(sample: Float, utcTimeMs: Long): Boolean {
        ringBuffer[writePos] = sample
        // After this step writePos points at the oldest sample, so the window is read from there
        // to get chronological order.
        writePos = (writePos + 1) % fftSize
        samplesSinceLastFrame++

        if (samplesSinceLastFrame >= hopSize) {
            samplesSinceLastFrame = 0
            computeFrame(utcTimeMs)
            return true
        }
        return false
    }

    private fun computeFrame(utcTimeMs: Long) {
        // 링 버퍼에서 순서대로 펼치기
        val window = FloatArray(fftSize) { i ->
            ringBuffer[(writePos + i) % fftSize]
        }

        // DC 제거 (평균 빼기)
        val mean = window.sum() / fftSize
        for (i in window.indices) window[i] -= mean

        // 스펙트럼 누출(spectral leakage) 억제: 해닝 창 적용
        FFT.hanningWindow(window)

        val mag = FFT.magnitudeSpectrum(window)

        // 첫 번째 프레임은 스펙트럼을 0으로 채움
        if (isFirstFrame) {
            isFirstFrame = false
            // With hopSize below fftSize, the first window still holds zero-filled slots from
            // construction or reset(), so its row is blanked.
            mag.fill(0f)
        }

        // With the defaults, windowDurationMs is 256 / 50 * 1000 = 5120 ms before utcTimeMs.
        val windowStart = utcTimeMs - windowDurationMs
        // Only frames is guarded by this lock; ringBuffer and the counters are not.
        synchronized(frames) {
            frames.add(SpectrogramFrame(mag = mag, utcTimeMs = utcTimeMs, windowStartMs = windowStart))
            // 약 80초 분량(최소 10행)을 초과하면 오래된 것 제거
            val maxFrames = maxOf((sampleRateHz * 80f / hopSize).toInt() + 4, 10)
            // With the defaults, maxFrames is (50 * 80 / 128).toInt() + 4 = 35 rows, and the
            // oldest rows go first.
            while (frames.size > maxFrames) frames.removeAt(0)
        }
    }

    /** 워터폴 렌더링을 위한 라인 스냅샷 (오래된 것이 앞) */
    fun getWaterfallRows(): List<SpectrogramFrame> = synchronized(frames) { frames.toList() }

    fun reset() {
        writePos = 0
        samplesSinceLastFrame = 0
        isFirstFrame = true
        ringBuffer.fill(0f)
        synchronized(frames) { frames.clear() }
    }

    /**
     * For fftSize 256 this is 129 bins, matching mag[0..fftSize/2].
     */
    val binCount: Int get() = fftSize / 2 + 1
}
