/*
 * Builds the analysis screen for a new recording session or an opened saved one, and keeps its
 * controls in step with an activity-scoped AnalysisViewModel. onCreateView reads the mode, file
 * name and note from the arguments, pushes the FFT window and weighting choices from default
 * preferences into the ViewModel, and starts the session. It then inflates the layout, attaches
 * the chart tabs and registers LiveData observers that switch the prompt text, the button icon and
 * label, and the note entry. One control button dispatches taps by session status and then by
 * recording or playing status, and a long press ends a recording. onResume and onPause start and
 * stop whatever the session status marks as active, and note edits come back through
 * onNoteChanged.
 */
package com.gartetra.vocalfeel.ui.analysis

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.Utils
import com.gartetra.vocalfeel.VocalFeelApplication
import com.gartetra.vocalfeel.corelogic.FFTWeightingFunction
import com.gartetra.vocalfeel.corelogic.FFTWindowFunction
import com.gartetra.vocalfeel.enums.PlayingStatus
import com.gartetra.vocalfeel.enums.RecordingStatus
import com.gartetra.vocalfeel.enums.SessionStatus
import com.gartetra.vocalfeel.ui.analysis.charts.ChartsViewPagerAdapter

import java.io.FileNotFoundException
import java.io.IOException

/**
 * Acts as the dismiss listener of the note dialog, so an edited note reaches the ViewModel through
 * onNoteChanged.
 */
class AnalysisFragment : Fragment(), EditNoteDialogFragment.OnNoteChangedListener {

    private lateinit var analysisViewModel: AnalysisViewModel
    private lateinit var redCircle: View
    /**
     * Overwritten from the arguments on every onCreateView, so the default only holds before the
     * view exists.
     */
    var mode = NEW_SESSION_MODE
    private var existingFileName: String? = null
    private var existingNote = ""

    /**
     * Argument keys for the bundle that opens this fragment, and the two values ARG_MODE may hold.
     */
    companion object {
        val ARG_MODE = "mode"
        val ARG_NOTE = "note"
        val ARG_FILE_NAME = "filename"
        val NEW_SESSION_MODE = 0
        val EXISTING_SESSION_MODE = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Bundle.getInt yields 0 for a missing key, which equals NEW_SESSION_MODE, so a fragment
        // opened without a mode starts a new session.
        mode = arguments?.getInt(ARG_MODE) ?: NEW_SESSION_MODE
        existingFileName = arguments?.getString(ARG_FILE_NAME)
        existingNote = arguments?.getString(ARG_NOTE)?:""
        // Scoped to the activity rather than the fragment, so session state outlives this view and
        // is shared with anything else asking the same activity for the ViewModel.
        analysisViewModel = ViewModelProviders.of(requireActivity())[AnalysisViewModel::class.java]

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference is stored as a numeric string; toInt throws if it is not a number. For
        // example "2" selects hamming, and any number outside 0 to 3, such as "7", falls back to
        // none.
        val windowFunction = preferences.getString(resources.getString(R.string.key_window_function), "0")
        val windowFunctionInt = windowFunction?.toInt()?: 0
        analysisViewModel.setWindowFunction(when (windowFunctionInt) {
            0 -> FFTWindowFunction.none
            1 -> FFTWindowFunction.hann
            2 -> FFTWindowFunction.hamming
            3 -> FFTWindowFunction.blackman
            else -> FFTWindowFunction.none
        })

        // Only the stored value "1" turns on A weighting; every other number leaves weighting off.
        val weightingFunction = preferences.getString(getString(R.string.key_weighting_function), "0")
        val weightingFunctionInt = weightingFunction?.toInt()?:0
        analysisViewModel.setWeightingFunction(when(weightingFunctionInt) {
            0 -> FFTWeightingFunction.none
            1 -> FFTWeightingFunction.a_weighting
            else -> FFTWeightingFunction.none
        })

        // The session must be started before the observers below attach, so their first delivered
        // values already reflect the chosen mode.
        when (mode) {
            EXISTING_SESSION_MODE -> {
                // Without a file name the screen goes back, but the view is still built and
                // returned below.
                if (existingFileName != null) {
                    analysisViewModel.savedSessionInit(existingFileName!!, existingNote)
                } else {
                    // no file to open, return to previous fragment
                    activity?.onBackPressed()
                }
            }
            NEW_SESSION_MODE -> analysisViewModel.newSessionInit()
            else -> analysisViewModel.newSessionInit()
        }

        val rootView = inflater.inflate(R.layout.fragment_analysis, container, false)
        val tabLayout = rootView.findViewById<TabLayout>(R.id.tabs)
        val viewPager = rootView.findViewById<ViewPager>(R.id.viewPager)
        // The child fragment manager nests the chart pages inside this fragment, so their
        // lifecycle follows this one.
        viewPager.adapter = ChartsViewPagerAdapter(childFragmentManager, context = VocalFeelApplication.instance.applicationContext)
        tabLayout.setupWithViewPager(viewPager)

        // fields connected to the observers
        val bottomMessageTextView = rootView.findViewById<AppCompatTextView>(R.id.text_bottom_message)
        val noteView = rootView.findViewById<LinearLayout>(R.id.add_note_view)
        val controlButton = rootView.findViewById<View>(R.id.control_button)
        val controlButtonIcon = rootView.findViewById<ImageView>(R.id.action_button_icon)
        val controlButtonText = rootView.findViewById<TextView>(R.id.action_button_text)
        // Points to the same view as controlButton; only the long-press animation uses it.
        redCircle = rootView.findViewById(R.id.control_button)

        // Idle and recording show the bottom prompt and hide the note entry; playing swaps them,
        // since a note can only be added to a played-back session.
        analysisViewModel.sessionStatus.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                when (it) {
                    SessionStatus.idle -> {
                        bottomMessageTextView.visibility = View.VISIBLE
                        bottomMessageTextView.text = getString(R.string.press_to_start_recording)
                        noteView.visibility = View.GONE
                    }
                    SessionStatus.recording -> {
                        bottomMessageTextView.visibility = View.VISIBLE
                        bottomMessageTextView.text = getString(R.string.press_to_stop_recording)
                        noteView.visibility = View.GONE
                    }
                    SessionStatus.playing -> {
                        bottomMessageTextView.visibility = View.GONE
                        noteView.visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }
        })

        // Skipped while playing so that the playingStatus observer alone controls the button icon
        // and label in that state.
        analysisViewModel.recordingStatus.observe(viewLifecycleOwner, Observer { status ->
            if (analysisViewModel.sessionStatus.value != SessionStatus.playing) {
                if (status != null) {
                    when (status) {
                        RecordingStatus.recording -> {
                            controlButtonIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_pause, null))
                            controlButtonText.text = getString(R.string.pause)
                            // Recording again after a save error makes the long-press stop work again.
                            controlButton.isLongClickable = true
                        }
                        // Stopped and paused share the record icon, differing only in the label,
                        // record or restart.
                        RecordingStatus.stopped -> {
                            controlButtonIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_rec, null))
                            controlButtonText.text = getString(R.string.record)
                        }
                        RecordingStatus.paused -> {
                            controlButtonIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_rec, null))
                            controlButtonText.text = getString(R.string.restart)
                        }
                        else -> {
                        }
                    }
                }
            }
        })

        // Mirror of the recording observer: playing shows pause, while stopped and paused both
        // offer play.
        analysisViewModel.playingStatus.observe(viewLifecycleOwner, Observer {
            if (analysisViewModel.sessionStatus.value == SessionStatus.playing && it != null) {
                when (it) {
                    PlayingStatus.playing -> {
                        controlButtonIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_pause, null))
                        controlButtonText.text = getString(R.string.pause)
                    }
                    PlayingStatus.stopped -> {
                        controlButtonIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_play, null))
                        controlButtonText.text = getString(R.string.play)
                    }
                    PlayingStatus.paused -> {
                        controlButtonIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_play, null))
                        controlButtonText.text = getString(R.string.play)
                    }
                    else -> {
                    }
                }
            }
        })

        // Other values posted here are ignored; only a FileNotFoundException shows the message.
        analysisViewModel.fileNotFoundError.observe(viewLifecycleOwner, Observer {
            if (it is FileNotFoundException) {
                Toast.makeText(requireActivity(), R.string.error_file_found, Toast.LENGTH_LONG).show()
            }
        })


        // Acts only while recording. Returning true consumes the press so the click listener does
        // not also fire; in any other state false lets the press fall through to a normal click.
        controlButton.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                if (analysisViewModel.sessionStatus.value == SessionStatus.recording) {
                    // Vibration is skipped when the fragment is no longer attached to a context.
                    context?.let { context ->
                        Utils.vibrate(context)
                    }
                    animateRedCircle()
                    analysisViewModel.recordingSessionStop()
                    return true
                }
                return false
            }
        })


        // Two-level dispatch: first on session status, then on the matching sub-status. For
        // example, session recording with recording status paused calls recordingResume. A null
        // session status does nothing, while a null playing status starts playback.
        controlButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                analysisViewModel.sessionStatus.value?.let {
                    when (it) {
                        SessionStatus.idle -> analysisViewModel.recordingSessionStart()

                        SessionStatus.recording -> {
                            when (analysisViewModel.recordingStatus.value) {
                                RecordingStatus.recording -> analysisViewModel.recordingPause()
                                RecordingStatus.paused -> analysisViewModel.recordingResume()
                                RecordingStatus.stopped -> analysisViewModel.recordingStart()
                                else -> {}
                            }
                        }

                        SessionStatus.playing -> {
                            when (analysisViewModel.playingStatus.value) {
                                PlayingStatus.stopped -> analysisViewModel.playerStart()
                                PlayingStatus.playing -> analysisViewModel.playerPause()
                                PlayingStatus.paused -> analysisViewModel.playerResume()
                                else -> analysisViewModel.playerStart()
                            }
                        }
                    }
                }
            }
        })


        // Only the label changes here; the note text itself is read from the ViewModel when the
        // dialog opens.
        analysisViewModel.note.observe(viewLifecycleOwner, Observer {
            if (it.isEmpty()) {
                noteView.findViewById<AppCompatTextView>(R.id.text).text = getString(R.string.add_note)
            } else {
                noteView.findViewById<AppCompatTextView>(R.id.text).text = getString(R.string.show_note)
            }
        })

        // fragmentManager is null when the fragment is detached, in which case the tap is ignored.
        noteView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // show edit note dialog fragment
                fragmentManager?.let {
                    // This reads the current note from the ViewModel rather than the note passed
                    // in the arguments, so edits made during this view's life are shown.
                    val fragment = EditNoteDialogFragment.newInstance(analysisViewModel.note.value?:"")
                    // Registers this fragment so the dialog's result reaches onNoteChanged.
                    fragment.setDismissListener(this@AnalysisFragment)
                    fragment.show(it, EditNoteDialogFragment.TAG)
                }
            }
        })
        // The posted value is shown as-is as the toast text.
        analysisViewModel.error.observe(viewLifecycleOwner, Observer {
            Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
        })

        // On a save failure mid-recording the recording is paused and the screen returns to idle.
        // The long press is disabled so it cannot stop a session whose data failed to save, until
        // the recording observer re-enables it on the next recording.
        analysisViewModel.saveRecordingToFilesError.observe(viewLifecycleOwner, Observer {
            if (it is IOException) {
                Toast.makeText(requireContext(), R.string.error_cannot_save_to_file, Toast.LENGTH_LONG).show()
                if (analysisViewModel.sessionStatus.value == SessionStatus.recording) {
                    analysisViewModel.recordingPause()
                    analysisViewModel.resumeIdle()
                    controlButton.isLongClickable = false
                    bottomMessageTextView.text = getString(R.string.press_to_start_recording)
                }
            }
        })

        return rootView
    }

    /**
     * Grows the button to 1.2 times its size over 100 ms, then the end action shrinks it back to
     * normal over another 100 ms, 200 ms in all.
     */
    private fun animateRedCircle() {
        redCircle.animate().setDuration(100).scaleX(1.2f).scaleY(1.2f).withEndAction(object : Runnable {
            override fun run() {
                redCircle.animate().setDuration(100).scaleX(1.0f).scaleY(1.0f).start()
            }
        }).start()
    }

    /**
     * Restarts idle work that onPause stopped, but only when no recording or playback session is
     * active.
     */
    override fun onResume() {
        super.onResume()
        if (analysisViewModel.sessionStatus.value == SessionStatus.idle) {
            analysisViewModel.resumeIdle()
        }
    }

    /**
     * Each check rereads the session status, so a call that changes the status can let a later
     * branch run as well. super.onPause runs last, after the ViewModel work is stopped.
     */
    override fun onPause() {
        if (analysisViewModel.sessionStatus.value == SessionStatus.idle) {
            analysisViewModel.stopIdle()
        }
        if (analysisViewModel.sessionStatus.value == SessionStatus.recording) {
            analysisViewModel.recordingStop()
        }
        if (analysisViewModel.sessionStatus.value == SessionStatus.playing) {
            analysisViewModel.playerStop()
        }

        super.onPause()
    }

    /**
     * Updating the note LiveData also refreshes the note entry label through the note observer.
     */
    override fun onNoteChanged(note: String) {
        analysisViewModel.updateNote(note)
    }
}
