package com.gartetra.vocalfeel.corelogic

import kotlin.math.PI
import kotlin.math.cos

/* Generates the window applied to a frame of size samples before the FFT */
class WindowsGenerator(private val size: Int) {

    /**
     * The none function gives null, which means no window.
     */
    fun getWindow(windowFunction: FFTWindowFunction): Array<Float>? {
        val step = 2 * PI / (size - 1)
        return when (windowFunction) {
            FFTWindowFunction.none -> null
            FFTWindowFunction.hann -> Array(size) { (0.5 - 0.5 * cos(step * it)).toFloat() }
            FFTWindowFunction.hamming -> Array(size) { (0.54 - 0.46 * cos(step * it)).toFloat() }
            FFTWindowFunction.blackman -> Array(size) {
                (0.42 - 0.5 * cos(step * it) + 0.08 * cos(2 * step * it)).toFloat()
            }
        }
    }
}
