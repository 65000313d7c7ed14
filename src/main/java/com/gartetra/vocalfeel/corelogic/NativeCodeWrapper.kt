/*
 * Binds computeFFT to native code; the companion's init loads the vocalfeelnative library once the
 * class initializes.
 */
package com.gartetra.vocalfeel.corelogic

class NativeCodeWrapper {
    external fun computeFFT(
        fftLength: Int,
        in_buffer: FloatArray,
        window: FloatArray?,
        weights: FloatArray?
    ): FloatArray

    companion object {
        init {
            System.loadLibrary("vocalfeelnative")
        }
    }
}
