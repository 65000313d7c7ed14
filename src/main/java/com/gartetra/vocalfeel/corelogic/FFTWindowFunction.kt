/*
 * Window function choices for FFT input: none, Hann, Hamming or Blackman.
 */
package com.gartetra.vocalfeel.corelogic

enum class FFTWindowFunction {
    none,
    hann,
    hamming,
    blackman
}
