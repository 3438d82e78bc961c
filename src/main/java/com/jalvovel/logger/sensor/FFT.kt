/*
 * Turns a time-domain signal into a magnitude spectrum. magnitudeSpectrum copies the signal into a
 * real array, pairs it with a zeroed imaginary array and runs the in-place fft over both. It then
 * keeps the first n/2+1 bins as magnitudes scaled by 1/n. fft reorders the elements by
 * bit-reversed index, then combines pairs in butterfly passes whose span doubles each pass.
 * hanningWindow scales an array in place and shares no state with the other two.
 */
package com.jalvovel.logger.sensor

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Radix-2 Cooley-Tukey FFT for magnitude spectrum computation.
 * Input size must be a power of 2.
 */
object FFT {

    /** Compute magnitude spectrum from time-domain signal. Returns N/2+1 frequency bins. */
    fun magnitudeSpectrum(signal: FloatArray): FloatArray {
        val n = signal.size
        // The copy is needed because fft overwrites the arrays it is given.
        val real = signal.copyOf()
        val imag = FloatArray(n)

        fft(real, imag)

        // For n = 8 this keeps bins 0 to 4, running from zero frequency up to half the sample
        // rate.
        val halfN = n / 2 + 1
        val mag = FloatArray(halfN)
        for (i in 0 until halfN) {
            // Dividing by n scales the result: a constant signal of 1.0 over 8 samples gives
            // real[0] = 8, so mag[0] = 1.
            mag[i] = sqrt((real[i] * real[i] + imag[i] * imag[i]).toDouble()).toFloat() / n
        }
        return mag
    }

    /** In-place radix-2 FFT. */
    fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        // A power of two has a single set bit, so n and n-1 share no bits: 8 and 7 gives 0, while
        // 6 and 5 gives 4 and fails.
        require((n and (n - 1)) == 0) { "FFT size must be power of 2, got $n" }

        // Bit-reversal permutation
        var j = 0
        for (i in 0 until n) {
            if (i < j) {
                real[i] = real[j].also { real[j] = real[i] }
                imag[i] = imag[j].also { imag[j] = imag[i] }
            }
            var k = n shr 1
            while ((k and j) != 0) {
                j = j xor k
                k = k shr 1
            }
            j = j or k
        }

        // Cooley-Tukey butterfly
        var step = 1
        while (step < n) {
            val halfStep = step
            step = step shl 1
            // Each pass uses the twiddle step e^(-iπ/halfStep), so halfStep 1 gives -1 and
            // halfStep 2 gives -i.
            val angle = -PI / halfStep
            val wReal = cos(angle).toFloat()
            val wImag = sin(angle).toFloat()
            var wR = 1.0f
            var wI = 0.0f

            for (groupStart in 0 until halfStep) {
                var idx = groupStart
                while (idx < n) {
                    val matchIdx = idx + halfStep
                    val tRe = wR * real[matchIdx] - wI * imag[matchIdx]
                    val tIm = wR * imag[matchIdx] + wI * real[matchIdx]
                    real[matchIdx] = real[idx] - tRe
                    imag[matchIdx] = imag[idx] - tIm
                    real[idx] += tRe
                    imag[idx] += tIm
                    idx += step
                }
                // This complex multiply turns the twiddle one step further, ready for the next
                // groupStart.
                val tmpR = wR * wReal - wI * wImag
                wI = wR * wImag + wI * wReal
                wR = tmpR
            }
        }
    }

    /** Apply Hanning window to reduce spectral leakage. */
    fun hanningWindow(data: FloatArray) {
        val n = data.size
        val factor = 2.0 * PI / (n - 1)
        for (i in data.indices) {
            data[i] = (data[i] * (0.5 - cos(i * factor) * 0.5)).toFloat()
        }
    }
}
