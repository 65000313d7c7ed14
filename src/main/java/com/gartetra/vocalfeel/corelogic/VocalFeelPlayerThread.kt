/*
 * Streams a WAV file to AudioTrack on a background thread, one buffer of BUFFER_SAMPLES samples at
 * a time. Control calls from other threads act through two volatile flags: running ends the loop,
 * and paused parks it on lock until resume. startPlaying stops any previous thread first. Once the
 * thread ends, the AudioTrack is always stopped and released.
 */
package com.gartetra.vocalfeel.corelogic

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays a 16-bit mono PCM WAV file through AudioTrack on its own thread, handing the samples it
 * plays, as floats in -1..1, to the listener, and calls onPlayingFinished at the end of the file.
 */
class VocalFeelPlayerThread(
    private val listener: AudioDataReceivedListener,
    private val sampleRate: Int,
    private val file: File
) {
    /**
     * Monitor for the pause wait; resume notifies on it.
     */
    private val lock = Object()
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var paused = false

    @Throws(FileNotFoundException::class)
    fun startPlaying() {
        if (!file.exists()) throw FileNotFoundException(file.path)
        // Joins any previous player thread, so two threads never read or play at once.
        stopPlaying()
        running = true
        thread = Thread({ play() }, this::class.java.simpleName).apply { start() }
    }

    fun pause() {
        // Only a flag: the loop checks it before each buffer, so the buffer in progress still
        // plays.
        paused = true
    }

    fun resume() {
        synchronized(lock) {
            paused = false
            lock.notifyAll()
        }
    }

    fun stopPlaying() {
        running = false
        // Wakes a paused loop so it can see running is false and exit; otherwise the join below
        // would wait forever.
        resume()
        // The join is skipped when the call comes from the player thread itself, for example from
        // a listener callback, because a thread cannot wait for itself to end.
        thread?.let { if (it != Thread.currentThread()) it.join() }
        thread = null
    }

    private fun play() {
        // The buffer holds at least one full read of BUFFER_SAMPLES 16-bit samples.
        val bufferSize = maxOf(
            AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
            VocalFeelRecordingThread.BUFFER_SAMPLES * 2
        )
        val audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)
        val bytes = ByteArray(VocalFeelRecordingThread.BUFFER_SAMPLES * 2)
        val samples = ShortArray(VocalFeelRecordingThread.BUFFER_SAMPLES)
        var finished = false
        audioTrack.play()
        try {
            file.inputStream().buffered().use { input ->
                input.skip(VocalFeelRecordingThread.WAV_HEADER_SIZE.toLong())
                while (running) {
                    synchronized(lock) {
                        if (paused) {
                            audioTrack.pause()
                            while (paused) lock.wait()
                            audioTrack.play()
                        }
                    }
                    // Needed after waking from a pause that stopPlaying ended.
                    if (!running) break
                    var filled = 0
                    // A single read may return fewer bytes than asked, so reading repeats until
                    // the buffer is full or the stream ends.
                    while (filled < bytes.size) {
                        val n = input.read(bytes, filled, bytes.size - filled)
                        if (n < 0) break
                        filled += n
                    }
                    // An odd trailing byte is dropped: 2047 bytes give 1023 samples.
                    val read = filled / 2
                    // Zero samples means end of file; only this path sets finished.
                    if (read <= 0) {
                        finished = true
                        break
                    }
                    ByteBuffer.wrap(bytes, 0, read * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, read)
                    audioTrack.write(samples, 0, read)
                    // Dividing by 32768 maps -32768 to -1 and 32767 to just under 1.
                    listener.onAudioDataReceived(FloatArray(read) { samples[it] / 32768f })
                }
            }
        } finally {
            audioTrack.stop()
            audioTrack.release()
        }
        // onPlayingFinished is called at the end of the file only, not when stopPlaying ends
        // playback.
        if (finished) {
            running = false
            listener.onPlayingFinished()
        }
    }
}
