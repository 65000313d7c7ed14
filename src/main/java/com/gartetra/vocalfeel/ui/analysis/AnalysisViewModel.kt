/*
 * Runs one audio analysis session: it records into a new file or plays back a saved one, and
 * republishes status, elapsed time, spectrum results and errors as LiveData for the UI. Audio
 * buffers from the recording or player thread reach onAudioDataReceived, go to the FFT helper, and
 * come back through onComputedSpectrumData as spectrum, spr and dB values. A session opens with
 * newSessionInit, which sets it idle with a recorder and a player, or with savedSessionInit, which
 * sets it playing with a player only. sessionStatus gates the controls: recording methods act only
 * while recording and player methods only while playing. Stopping a recording session stores a
 * session entry and switches to playback of the same file.
 */
package com.gartetra.vocalfeel.ui.analysis

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.gartetra.vocalfeel.VocalFeelApplication
import com.gartetra.vocalfeel.corelogic.AppConfigurator
import com.gartetra.vocalfeel.corelogic.AudioDataReceivedListener
import com.gartetra.vocalfeel.corelogic.FFTWeightingFunction
import com.gartetra.vocalfeel.corelogic.FFTWindowFunction
import com.gartetra.vocalfeel.corelogic.SpectrumDataListener
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelFFTHelper
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.corelogic.VocalFeelPlayerThread
import com.gartetra.vocalfeel.corelogic.VocalFeelRecordingThread
import com.gartetra.vocalfeel.enums.PlayingStatus
import com.gartetra.vocalfeel.enums.RecordingStatus
import com.gartetra.vocalfeel.enums.SessionStatus
import com.gartetra.vocalfeel.models.SpectrumData
import com.gartetra.vocalfeel.models.VocalFeelSession

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.sql.Timestamp
import java.util.Date

class AnalysisViewModel: ViewModel(),
    AudioDataReceivedListener,
    SpectrumDataListener
{
    // Taken from the runtime class name and used by every log call here.
    private val tag = this::class.java.name

    // Starts null and is reset to null at each start; onRecordDurationUpdate fills it with a
    // Timestamp built from the elapsed millisecond count.
    private val _timestamp = MutableLiveData<Timestamp>(null)
    private val _db = MutableLiveData(0f)
    private val _spr = MutableLiveData(0f)
    private val _spectrumData = MutableLiveData<SpectrumData>(null)
    // These three statuses hold no value until one of the session init methods runs.
    private val _sessionStatus = MutableLiveData<SessionStatus>()
    private val _recordingStatus = MutableLiveData<RecordingStatus>()
    private val _playingStatus = MutableLiveData<PlayingStatus>()
    private val _note = MutableLiveData("")
    private val _error = MutableLiveData("")
    private val _fftRate = MutableLiveData<Double>()
    // Both error holders are cleared to null by each session init, so a non-null value means an
    // error in the current session.
    private val _fileNotFoundError = MutableLiveData<Exception>(null)
    private val _saveRecordingToFilesError = MutableLiveData<Exception>(null)


    val timestamp: LiveData<Timestamp> = _timestamp
    val db: LiveData<Float> = _db
    val spr: LiveData<Float> = _spr
    val spectrumData: LiveData<SpectrumData> = _spectrumData
    val recordingStatus: LiveData<RecordingStatus> = _recordingStatus
    val playingStatus: LiveData<PlayingStatus> = _playingStatus
    val sessionStatus: LiveData<SessionStatus> = _sessionStatus
    val note: LiveData<String> = _note
    val error: LiveData<String> = _error
    val fftRate: LiveData<Double> = _fftRate
    val fileNotFoundError: LiveData<Exception> = _fileNotFoundError
    val saveRecordingToFilesError: LiveData<Exception> = _saveRecordingToFilesError

    // Elapsed milliseconds, kept current by onRecordDurationUpdate and stored in the session entry
    // on stop.
    private var recordingSessionDuration: Long = 0
    // Set only in recordingSessionStart and recordingStart, and read by recordingSessionStop, so
    // stopping before any start throws UninitializedPropertyAccessException.
    private lateinit var recordingStartTime: Date


    private val vocalFeelFFTHelper: VocalFeelFFTHelper
    // Built only by newSessionInit. Status checks keep the recording controls from touching it
    // after savedSessionInit, which sets the status to playing.
    private lateinit var vocalFeelRecordingThread: VocalFeelRecordingThread
    private lateinit var vocalFeelPlayerThread: VocalFeelPlayerThread

    private val storage: Storage = Storage(VocalFeelApplication.instance.applicationContext)


    // Resolved at construction; a RuntimeException is logged and rethrown, so the ViewModel is
    // never built without a file. Each session init replaces it.
    private var targetFile: File = try {
        storage.getNewFile()
    } catch (ex: RuntimeException) {
        Log.e(tag, ex.toString())
        throw ex
    }


    init {
        // The FFT helper gets this object as its listener, so computed spectra return through
        // onComputedSpectrumData.
        vocalFeelFFTHelper = VocalFeelFFTHelper(
                AppConfigurator.SAMPLE_RATE.toDouble(),
                AppConfigurator.DESIRED_FFT_RATE,
                this
        )
        // Posted once; the rate comes from the helper, which receives the desired rate as an
        // input.
        _fftRate.postValue(vocalFeelFFTHelper.getFFTRate())
    }


    // Gives the new session a fresh file, with a recorder and a player both bound to it.
    fun newSessionInit() {
        _fileNotFoundError.value = null
        _saveRecordingToFilesError.value = null
        targetFile = storage.getNewFile()

        vocalFeelRecordingThread = VocalFeelRecordingThread(
            this,
            AppConfigurator.SAMPLE_RATE,
            targetFile
        )

        vocalFeelPlayerThread = VocalFeelPlayerThread(
            this,
            AppConfigurator.SAMPLE_RATE,
            targetFile
        )
        _recordingStatus.value = RecordingStatus.stopped
        _playingStatus.value = PlayingStatus.stopped
        _sessionStatus.value = SessionStatus.idle
        _timestamp.postValue(null)
        _note.postValue("")
        // Saving is paused before capture starts, so the session enters idle with the recorder
        // running and savingPause already applied.
        vocalFeelRecordingThread.savingPause()
        vocalFeelRecordingThread.startRecording()
    }

    // fileName is looked up through storage, and only a player is built for it.
    fun savedSessionInit(fileName: String, existingNote: String) {
        _fileNotFoundError.value = null
        _saveRecordingToFilesError.value = null
        targetFile = storage.getFile(fileName)

        vocalFeelPlayerThread = VocalFeelPlayerThread(
            this,
            AppConfigurator.SAMPLE_RATE,
            targetFile
        )
        _recordingStatus.value = RecordingStatus.stopped
        _playingStatus.value = PlayingStatus.stopped
        // The status must be playing before playerStart, because playerStart does nothing in any
        // other status.
        _sessionStatus.value = SessionStatus.playing
        _timestamp.value = null
        _note.postValue(existingNote)
        playerStart()
    }


    fun setWindowFunction(windowfunction: FFTWindowFunction) = vocalFeelFFTHelper.setWindowFunction(windowfunction)

    fun setWeightingFunction(weightingfunction: FFTWeightingFunction) = vocalFeelFFTHelper.setWeightingFunction(weightingfunction)

    fun recordingSessionStart() {
        // Set first because recordingStart checks for the recording status.
        _sessionStatus.value = SessionStatus.recording
        recordingStartTime = Date()
        recordingSessionDuration = 0
        this.recordingStart()
    }

    fun recordingSessionStop() {
        // Runs while the status is still recording; otherwise recordingStop would skip stopping
        // the thread.
        this.recordingStop()
        VocalFeelJsonDataLoader.instance.addNewSession(VocalFeelSession(
            recordingStartTime,
            this.note.value,
            targetFile.name,
            recordingSessionDuration
        ))
        // After this, player controls act on the file just recorded.
        _sessionStatus.value = SessionStatus.playing
        _playingStatus.value = PlayingStatus.stopped
    }

    fun stopIdle() {
        // Acts only while idle, the state newSessionInit leaves.
        if (sessionStatus.value == SessionStatus.idle) vocalFeelRecordingThread.stopRecording()
    }

    fun resumeIdle() {
        if (sessionStatus.value == SessionStatus.idle) vocalFeelRecordingThread.startRecording()
    }

    // Clears the timestamp and resets both start time and duration, so the saved duration counts
    // from the latest start.
    fun recordingStart() {
        if (sessionStatus.value == SessionStatus.recording) {
            _timestamp.value = null
            recordingStartTime = Date()
            recordingSessionDuration = 0
            _recordingStatus.postValue(RecordingStatus.recording)
            vocalFeelRecordingThread.savingResume()
        }
    }

    fun recordingStop() {
        if (sessionStatus.value == SessionStatus.recording) {
            _recordingStatus.postValue(RecordingStatus.stopped)
            vocalFeelRecordingThread.stopRecording()
        }
    }

    fun recordingPause() {
        if (sessionStatus.value == SessionStatus.recording) {
            _recordingStatus.postValue(RecordingStatus.paused)
            vocalFeelRecordingThread.savingPause()
        }
    }

    fun recordingResume() {
        if (sessionStatus.value == SessionStatus.recording) {
            _recordingStatus.postValue(RecordingStatus.recording)
            vocalFeelRecordingThread.savingResume()
        }
    }

    // Posts playing first. If the file is missing, it posts the exception and then stopped, so
    // observers see playing followed by stopped.
    fun playerStart() {
        if (sessionStatus.value == SessionStatus.playing) {
            _timestamp.postValue(null)
            _playingStatus.postValue(PlayingStatus.playing)
            try {
                vocalFeelPlayerThread.startPlaying()
            } catch (exc: FileNotFoundException) {
                exc.printStackTrace()
                _fileNotFoundError.postValue(exc)
                _playingStatus.postValue(PlayingStatus.stopped)
            }
        }
    }

    fun playerStop() {
        if (sessionStatus.value == SessionStatus.playing) {
            _playingStatus.postValue(PlayingStatus.stopped)
            vocalFeelPlayerThread.stopPlaying()
        }
    }

    fun playerPause() {
        if (sessionStatus.value == SessionStatus.playing) {
            _playingStatus.postValue(PlayingStatus.paused)
            vocalFeelPlayerThread.pause()
        }
    }

    fun playerResume() {
        if (sessionStatus.value == SessionStatus.playing) {
            _playingStatus.postValue(PlayingStatus.playing)
            vocalFeelPlayerThread.resume()
        }
    }

    // A null note is ignored. Otherwise the stored session entry whose file name matches
    // targetFile is updated as well.
    fun updateNote(newNoteString: String?) {
        if (newNoteString != null) {
            _note.postValue(newNoteString)
            VocalFeelJsonDataLoader.instance.updateSessionNote(
                newNoteString,
                targetFile.name
            )
        }
    }


    // The player is stopped only if it was built; the recorder is stopped only if it was built and
    // is still recording.
    override fun onCleared() {
        // Saved sessions only create a player thread, so the recorder may not exist
        if (::vocalFeelRecordingThread.isInitialized && vocalFeelRecordingThread.recording()) vocalFeelRecordingThread.stopRecording()
        if (::vocalFeelPlayerThread.isInitialized) vocalFeelPlayerThread.stopPlaying()
        super.onCleared()
    }

    // Each buffer is handed to the FFT helper; results arrive later through
    // onComputedSpectrumData.
    override fun onAudioDataReceived(audioBuffer: FloatArray) {
        Log.d(tag, "onAudioDataReceived...")
        vocalFeelFFTHelper.addAudioData(audioBuffer)
    }

    override fun onPlayingFinished() {
        Log.d(tag, "Playing finished!")
        // Has an effect only if the session is still in the playing status.
        playerStop()
    }

    override fun onRecordFinished() {
        Log.d(tag, "Recording finished!")

    }

    override fun onError(errorCode: Int) {
        Log.d(tag, "Recording error!")
    }

    override fun onRecordingStarted() {
        Log.d(tag, "Recording started!")
    }

    override fun onRecordDurationUpdate(msDuration: Long) {
        // Stored for the session entry and published as a Timestamp built from the millisecond
        // count; for example, 1500 becomes 1.5 s after the epoch.
        recordingSessionDuration = msDuration
        _timestamp.postValue(Timestamp(msDuration))
    }

    override fun onSavingRecordingToFileException() {
        // A save failure is published as an IOException through saveRecordingToFilesError.
        _saveRecordingToFilesError.postValue(IOException("Error! Can't save recorded audio to file"))
    }

    // The whole spectrum is published, together with its spr value and its peak amplitude, which
    // goes out as db.
    override fun onComputedSpectrumData(spectrumData: SpectrumData) {
        Log.v(tag, "Received new spectrum data...")
        _spectrumData.postValue(spectrumData)
        _spr.postValue(spectrumData.statistics.spr)
        _db.postValue(spectrumData.statistics.peakAmplitude)
    }
}
