package com.gartetra.vocalfeel.corelogic

import kotlin.math.log10
import kotlin.math.sqrt

/* Generates the weights, in dB, added to each of the fftLength bins up to maxFrequency */
class WeightingGenerator(private val fftLength: Int, private val maxFrequency: Float) {

    /**
     * Bin k stands for the frequency k * maxFrequency / fftLength. The none function gives null.
     */
    fun getWeights(weightingFunction: FFTWeightingFunction): Array<Float>? {
        return when (weightingFunction) {
            FFTWeightingFunction.none -> null
            FFTWeightingFunction.a_weighting -> Array(fftLength) { aWeighting(it * maxFrequency.toDouble() / fftLength) }
        }
    }

    /* IEC 61672 A-weighting: 0 dB at 1 kHz, minus infinity at 0 Hz */
    private fun aWeighting(f: Double): Float {
        val f2 = f * f
        val ra = 12194.0 * 12194.0 * f2 * f2 /
                ((f2 + 20.6 * 20.6) * sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12194.0 * 12194.0))
        return (20 * log10(ra) + 2.0).toFloat()
    }
}
