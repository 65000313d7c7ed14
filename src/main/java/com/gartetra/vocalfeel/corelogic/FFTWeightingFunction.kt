/*
 * Chooses whether FFT magnitudes get no weighting or A-weighting.
 */
package com.gartetra.vocalfeel.corelogic

enum class FFTWeightingFunction {
    none,
    a_weighting
}
