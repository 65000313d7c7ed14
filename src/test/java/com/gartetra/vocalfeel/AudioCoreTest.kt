package com.gartetra.vocalfeel

import com.gartetra.vocalfeel.corelogic.FFTWeightingFunction
import com.gartetra.vocalfeel.corelogic.FFTWindowFunction
import com.gartetra.vocalfeel.corelogic.SpectrumDataListener
import com.gartetra.vocalfeel.corelogic.VocalFeelFFTHelper
import com.gartetra.vocalfeel.corelogic.WeightingGenerator
import com.gartetra.vocalfeel.corelogic.WindowsGenerator
import com.gartetra.vocalfeel.models.SpectrumData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class AudioCoreTest : AppTest() {

    @Test
    fun windowsHaveTheirKnownShapes() {
        val windows = WindowsGenerator(5)
        assertNull(windows.getWindow(FFTWindowFunction.none))
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f, 0.5f, 0f), windows.getWindow(FFTWindowFunction.hann)!!.toFloatArray(), 1e-6f)
        assertArrayEquals(floatArrayOf(0.08f, 0.54f, 1f, 0.54f, 0.08f), windows.getWindow(FFTWindowFunction.hamming)!!.toFloatArray(), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0.34f, 1f, 0.34f, 0f), windows.getWindow(FFTWindowFunction.blackman)!!.toFloatArray(), 1e-6f)
    }

    @Test
    fun aWeightingInDecibelsAtEachBinsFrequency() {
        // 2000 bins up to 20 kHz: bin k stands for 10 k Hz
        val weights = WeightingGenerator(2000, 20000f)
        assertNull(weights.getWeights(FFTWeightingFunction.none))
        val a = weights.getWeights(FFTWeightingFunction.a_weighting)!!
        assertEquals(2000, a.size)
        assertEquals(-19.1f, a[10], 0.1f)
        assertEquals(0f, a[100], 0.1f)
        assertEquals(1.3f, a[250], 0.1f)
        assertEquals(-2.5f, a[1000], 0.1f)
        assertEquals(Float.NEGATIVE_INFINITY, a[0])
    }

    private fun spectrum(window: FFTWindowFunction, weighting: FFTWeightingFunction, signal: (Int) -> Double): SpectrumData {
        var result: SpectrumData? = null
        val helper = VocalFeelFFTHelper(44100.0, 20f, object : SpectrumDataListener {
            override fun onComputedSpectrumData(spectrumData: SpectrumData) { result = spectrumData }
        })
        helper.setWindowFunction(window)
        helper.setWeightingFunction(weighting)
        helper.addAudioData(FloatArray(1024) { signal(it).toFloat() })
        assertNull(result)
        helper.addAudioData(FloatArray(1024) { signal(1024 + it).toFloat() })
        return result!!
    }

    private fun sine(bin: Int, amplitude: Double) = { n: Int -> amplitude * sin(2 * PI * bin * n / 2048) }

    @Test
    fun theNativeFftGivesEachBinsLevelInDecibelsOnTheChartsScale() {
        // A tone in the middle of bin 46: full scale sits at 52.5, a tenth of it 20 dB lower
        val loud = spectrum(FFTWindowFunction.hann, FFTWeightingFunction.none, sine(46, 1.0))
        assertEquals(1024, loud.bandCount)
        assertEquals(52.5f, loud.spectrum[46], 0.05f)
        assertEquals(46 * 22050f / 1024, loud.statistics.peakFrequency, 0.01f)
        val quiet = spectrum(FFTWindowFunction.blackman, FFTWeightingFunction.none, sine(46, 0.1))
        assertEquals(32.5f, quiet.spectrum[46], 0.05f)
        assertEquals(32.5f, quiet.statistics.peakAmplitude, 0.05f)

        // The A-weighting is added: bin 5 (about 108 Hz) loses about 18 dB
        val weighted = spectrum(FFTWindowFunction.hann, FFTWeightingFunction.a_weighting, sine(5, 0.1))
        assertEquals(32.5f - 18.1f, weighted.spectrum[5], 0.2f)

        // Silence lies at the bottom of the scale, with no NaN or infinity, even at 0 Hz weighted
        val silence = spectrum(FFTWindowFunction.hann, FFTWeightingFunction.a_weighting) { 0.0 }
        assertTrue(silence.spectrum.all { it == -52.5f })
    }

    @Test
    fun chunksOfAnyLengthMakeFramesOfConsecutiveSamples() {
        val spectra = mutableListOf<SpectrumData>()
        val helper = VocalFeelFFTHelper(44100.0, 20f, object : SpectrumDataListener {
            override fun onComputedSpectrumData(spectrumData: SpectrumData) { spectra.add(spectrumData) }
        })
        helper.setWeightingFunction(FFTWeightingFunction.none)
        // A tone between bins 46 and 47, in chunks of 1500: 6000 samples make two whole frames
        var n = 0
        repeat(4) { helper.addAudioData(FloatArray(1500) { sin(2 * PI * 46.5 * n++ / 2048).toFloat() }) }
        assertEquals(2, spectra.size)
        // A frame joined from samples far apart would leak the tone across the whole spectrum
        spectra.forEach { frame -> assertTrue(frame.spectrum.drop(200).all { it == -52.5f }) }
    }

    @Test
    fun sprIsThePeakBetween2And4KHzLessThePeakBelow2KHz() {
        // 3 kHz at half scale (46.5) over 500 Hz at a twentieth (26.5): +20 dB
        val data = spectrum(FFTWindowFunction.hann, FFTWeightingFunction.none) { n -> sine(139, 0.5)(n) + sine(23, 0.05)(n) }
        assertEquals(20f, data.statistics.spr, 0.1f)
        assertEquals(139 * 22050f / 1024, data.statistics.peakFrequency, 0.01f)
    }
}
