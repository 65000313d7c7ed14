/*
 * Runs AudioRecord on a background thread. Every buffer goes to the listener for analysis, while
 * the saving flag decides whether it is also appended to Storage's temporary file. startRecording
 * and stopRecording are called from outside; stopRecording first joins the thread, so the
 * temporary file is closed before its bytes are copied behind a WAV header. savingPause and
 * savingResume can be called at any time while recording.
 */
package com.gartetra.vocalfeel.corelogic

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.gartetra.vocalfeel.VocalFeelApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads 16-bit mono PCM from the microphone on its own thread and hands every buffer, as floats in
 * -1..1, to the listener. While saving is resumed the samples also go to Storage's temporary
 * recording file, and stopRecording turns what was saved into the WAV file targetFile.
 */
class VocalFeelRecordingThread(
    private val listener: AudioDataReceivedListener,
    private val sampleRate: Int,
    private val targetFile: File
) {
    private val TAG = this::class.java.simpleName
    private val storage = Storage(VocalFeelApplication.instance)
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var saving = false
    /**
     * Bytes written to the temporary file across all pauses of this instance; it sets the duration
     * reported to the listener.
     */
    private var savedBytes = 0L

    init {
        // A temporary file left by an earlier session belongs to no target file
        if (storage.recordingPending()) storage.delete(storage.getTempRecording())
    }

    fun recording(): Boolean = running

    fun startRecording() {
        // A second start while the thread runs is ignored.
        if (running) return
        running = true
        thread = Thread({ record() }, TAG).apply { start() }
    }

    fun stopRecording() {
        running = false
        // Waiting for the thread makes sure the record loop has closed the temporary file.
        thread?.let { if (it != Thread.currentThread()) it.join() }
        thread = null
        // When nothing was saved, no target file is written and onRecordFinished is not called.
        if (storage.recordingPending()) {
            try {
                val tmp = storage.getTempRecording()
                FileOutputStream(targetFile).use { out ->
                    out.write(wavHeader(tmp.length(), sampleRate))
                    tmp.inputStream().use { it.copyTo(out) }
                }
                // Deleted only after a successful copy; when an IOException occurs, the delete and
                // onRecordFinished are skipped.
                storage.delete(tmp)
                listener.onRecordFinished()
            } catch (e: IOException) {
                Log.e(TAG, e.message, e)
                listener.onSavingRecordingToFileException()
            }
        }
    }

    fun savingPause() {
        saving = false
    }

    fun savingResume() {
        saving = true
    }

    private fun record() {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBufferSize, BUFFER_SAMPLES * 2))
        // On failure the thread ends at once and the listener gets ERROR_BAD_VALUE;
        // onRecordingStarted is never called.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            running = false
            audioRecord.release()
            listener.onError(AudioRecord.ERROR_BAD_VALUE)
            return
        }
        val buffer = ShortArray(BUFFER_SAMPLES)
        val bytes = ByteBuffer.allocate(BUFFER_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
        var out: FileOutputStream? = null
        audioRecord.startRecording()
        listener.onRecordingStarted()
        try {
            while (running) {
                val read = audioRecord.read(buffer, 0, buffer.size)
                // Negative values are AudioRecord error codes; they are passed on and end
                // recording.
                if (read < 0) {
                    listener.onError(read)
                    break
                }
                if (read == 0) continue
                // Analysis receives every buffer, whether or not saving is paused.
                listener.onAudioDataReceived(FloatArray(read) { buffer[it] / 32768f })
                if (saving) {
                    try {
                        // The buffer is reused for each read; little-endian putShort matches the
                        // byte order of WAV PCM data.
                        bytes.clear()
                        for (i in 0 until read) bytes.putShort(buffer[i])
                        // The temporary file is opened at the first saved buffer, so recording
                        // without saving creates no file.
                        if (out == null) out = storage.open(storage.getTempRecording())
                        out.write(bytes.array(), 0, read * 2)
                        savedBytes += read * 2
                        // Milliseconds of saved audio: 88200 bytes at 44100 Hz give 44100 samples,
                        // so 1000 ms.
                        listener.onRecordDurationUpdate(savedBytes / 2 * 1000 / sampleRate)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        // After a write error, saving stays off until savingResume, while analysis
                        // goes on.
                        saving = false
                        listener.onSavingRecordingToFileException()
                    }
                }
            }
        } finally {
            // Runs on every exit path, so stopRecording always finds the temporary file closed.
            out?.close()
            audioRecord.stop()
            audioRecord.release()
        }
    }

    companion object {
        /* Samples read at a time: 2048-sample FFT frames fill after two reads */
        const val BUFFER_SAMPLES = 1024
        /**
         * The RIFF, fmt and data chunk headers of a PCM WAV file together take 44 bytes.
         */
        const val WAV_HEADER_SIZE = 44

        /* The header of a 16-bit mono PCM WAV file holding dataSize bytes */
        fun wavHeader(dataSize: Long, sampleRate: Int): ByteArray =
            ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(dataSize.toInt())
                .array()
    }
}
