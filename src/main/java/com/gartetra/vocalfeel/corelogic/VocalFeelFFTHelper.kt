package com.gartetra.vocalfeel.corelogic

import android.util.Log
import androidx.collection.CircularArray
import androidx.core.math.MathUtils
import com.gartetra.vocalfeel.models.SpectrumData
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.roundToInt

/* Class to coordinate: FFT computing, weighting, and managing sound audio data input */
class VocalFeelFFTHelper(
    sampleRate: Double,
    desiredFFTRate: Float,
    private val listener: SpectrumDataListener
) {
    private val TAG: String = this::class.java.name
    private val audioDataLock: ReentrantLock = ReentrantLock()
    /* Window function, by default, Hann function is used */
    private var windowFunction: FFTWindowFunction = FFTWindowFunction.none
    /* Weighting function, by default, A-weighting is used */
    private var weightingFunction: FFTWeightingFunction  = FFTWeightingFunction.none
    private var fftLength = 0  //length of the computed FFT vector
    private var fftRate: Double = 0.0  //number of FFTs per second
    private var fftCounter: Int = 0  //number of FFT's computed
    private var frameCountLog = 0.0  //base-2 logarithm of frame count
    private lateinit var audioData: CircularArray<Float>
    private var weights: Array<Float>? = null
    private var maxFrequency: Float = 0f
    private var amplitudeMaxFrequency: Float = 0f
    private var frequencyIndex2kHz: Int = 0
    private var frequencyIndex4kHz: Int = 0
    private lateinit var scratchVector: Array<Float>
    private lateinit var windowGenerator: WindowsGenerator
    private var window: Array<Float>? = null
    private lateinit var weightsGenerator: WeightingGenerator

    /* Set the window function to use before applying the FFT */
    fun setWindowFunction(windowFunction: FFTWindowFunction) {
        this.windowFunction = windowFunction
        window = windowGenerator.getWindow(windowFunction)
    }

    /* Set the weighting function to use in order to correct the received PCM data */
    fun setWeightingFunction(weightingFunction: FFTWeightingFunction) {
        this.weightingFunction = weightingFunction
        weights = weightsGenerator.getWeights(weightingFunction)
    }

    /* Get the rate at which FFTs are generated */
    fun getFFTRate(): Double {
        return amplitudeMaxFrequency.toDouble() / fftLength
    }

    /* Compute the FFT from incoming PCM data */
    private fun computeFFT(frames: FloatArray): SpectrumData {
        Log.v(TAG, "Computing FFT...")
        val spectrumValues = NativeCodeWrapper().computeFFT(
            fftLength,
            frames,
            window?.toFloatArray(),
            weights?.toFloatArray()
        )
        return SpectrumData(spectrumValues, fftLength, computeStatistics(spectrumValues))
    }

    /* Calculates spectrum statistics */
    private fun computeStatistics(spectrumValues: FloatArray): SpectrumStatistics {
        Log.v(TAG, "Computing spectrum statistics...")
        val sd = SpectrumStatistics()
        sd.maxFrequency = maxFrequency
        sd.fftCounter = fftCounter

        //skip the first element (i.e., 0 Hz)
        sd.peakAmplitude = spectrumValues.slice(1 until fftLength).maxOrNull() ?: 0F
        // The index found in the slice is shifted back by one to a spectrum index. The frequency
        // is index × maxFrequency / fftLength, e.g. bin 10 at 44100 Hz with fftLength 1024 is
        // about 215.3 Hz.
        var peakFrequencyIndex = spectrumValues.slice(1 until spectrumValues.size).indexOf(sd.peakAmplitude) + 1
        sd.peakFrequency = peakFrequencyIndex * maxFrequency / fftLength

        // spr is the 2–4 kHz peak minus the peak below 2 kHz. It stays 0 when either band is
        // empty.
        val maximum2k = spectrumValues.slice(1 until frequencyIndex2kHz).maxOrNull()
        val maximum4k = spectrumValues.slice(frequencyIndex2kHz until frequencyIndex4kHz).maxOrNull()
        if (maximum2k != null && maximum4k != null) {
            sd.spr = maximum4k - maximum2k
        }

        //compute average
        sd.averageAmplitude = if (amplitudeMaxFrequency < maxFrequency) {
            val ratio = ((amplitudeMaxFrequency / maxFrequency) * fftLength).roundToInt()
            spectrumValues.slice(1 until ratio).average().toFloat()
        } else {
            spectrumValues.slice(1 until fftLength).average().toFloat()
        }
        return sd
    }

    /* Adds incoming audio data */
    fun addAudioData(frames: FloatArray) {
        Log.v(TAG, "Adding new spectrum data...")
        // One FFT consumes 2 × fftLength samples, which is one full frame.
        val dataVector = FloatArray(fftLength * 2)
        try {
            // The lock covers only buffering and taking out a frame. The FFT runs after unlocking,
            // so appends are not held up by it.
            audioDataLock.lock()
            for (aFrame in frames) {
                //add to buffer (which might be longer than the FFT array)
                audioData.addLast(aFrame)
            }

            //check if we have enough audio data to compute the FFT
            if (audioData.size() < fftLength * 2) {
                Log.v(TAG, "Not enough audio data to compute FFT...")
                return
            }

            //get the data from the buffer
            for (i in 0 until fftLength * 2) {
                // Removes exactly one frame, oldest sample first, from the start of the buffer. Any
                // surplus (newer) samples remain for later calls.
                dataVector[i] = audioData.popFirst()
            }
        } finally {
            audioDataLock.unlock()
            Log.v(TAG, "Unlocked audio data buffer")
        }

        val spectrumData: SpectrumData = computeFFT(dataVector)
        fftCounter++
        listener.onComputedSpectrumData(spectrumData)
        Log.v(TAG, "Published the spectrum number $fftCounter...")
    }

    /**
     * For example, with 44100 Hz and rate 20, log2(2205) ≈ 11.1, ceil gives 12, and minus one
     * gives n = 11. That means frameCount is 2048 and fftLength is 1024.
     */
    init {
        //adjust desired fftRate to be a power of two. i.e.: 3 -> 2, 5 -> 4
        //calculate the next power of two and subtract one to stride the audio input every
        //half the vector length (overlapping the windows by a half length)
        val n = ceil(
            log2(sampleRate / MathUtils.clamp(desiredFFTRate, 1F, 1000F))
        ).toInt() - 1

        //frame count is a power of two (e.g., 2^11 is 2048 samples)
        val frameCount = 1 shl n

        //Length of the calculated FFT vectors is half the size of the window
        fftLength = frameCount / 2

        //base-2 logarithm of frame count
        frameCountLog = log2(frameCount.toDouble())
        // Sized to one frame.
        audioData = CircularArray(frameCount)
        // With a non-positive sample rate, all frequency fields and both band indices stay 0, so
        // the spr bands are empty.
        if (sampleRate > 0) {
            maxFrequency = (sampleRate / 2.0).toFloat()

            amplitudeMaxFrequency = maxFrequency

            val frequencyRatio = amplitudeMaxFrequency / fftLength
            // The bin width is Nyquist / fftLength. At 44100 Hz with fftLength 1024 that is about
            // 21.53 Hz, so 2 kHz is bin 93 and 4 kHz is bin 186.
            frequencyIndex2kHz = ((2_000 / frequencyRatio).roundToInt())
            frequencyIndex4kHz = ((4_000 / frequencyRatio).roundToInt())
        }

        // The window spans the whole frame of 2 × fftLength samples, while the weights cover the
        // fftLength output bins.
        windowGenerator = WindowsGenerator(fftLength * 2)
        // Set here because the generators need fftLength and maxFrequency first.
        setWindowFunction(FFTWindowFunction.hann)

        weightsGenerator = WeightingGenerator(fftLength, maxFrequency)
        setWeightingFunction(FFTWeightingFunction.a_weighting)

        //this vector is for computations
        scratchVector = Array(2 * fftLength) { 0F }
    }

}
