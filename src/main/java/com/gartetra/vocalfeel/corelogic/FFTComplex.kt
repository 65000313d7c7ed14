/*
 * Holds real and imaginary parts as separate parallel arrays.
 */
package com.gartetra.vocalfeel.corelogic

class FFTComplex(val re: Array<Float>, val im: Array<Float>) {
}
