/*
 * Callback contract for audio capture and playback: float sample buffers, lifecycle events,
 * elapsed milliseconds, error codes and save failures.
 */
package com.gartetra.vocalfeel.corelogic

interface AudioDataReceivedListener {
    fun onAudioDataReceived(audioBuffer: FloatArray)
    fun onRecordingStarted()
    fun onRecordFinished()
    fun onPlayingFinished()
    fun onRecordDurationUpdate(msDuration: Long)
    fun onError(errorCode: Int)
    fun onSavingRecordingToFileException()
}
