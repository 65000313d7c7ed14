/*
 * Shows the analysis welcome screen, with a session count and a random tip, and only lets the user
 * start a session once storage and audio permissions are granted. onCreateView gets the view
 * model, observes its two LiveData values, asks it for a tip and makes this fragment the start
 * button's click listener. A tap either navigates straight to the analysis screen or requests
 * permissions; onRequestPermissionsResult then navigates if every permission came back granted.
 * The options menu opens the instructions through navigation, or opens settings with an explicit
 * intent.
 */
package com.gartetra.vocalfeel.ui.analysis

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.ui.settings.SettingsActivity

class AnalysisWelcomeFragment : Fragment(),
        View.OnClickListener {

    private lateinit var analysisWelcomeViewModel: AnalysisWelcomeViewModel

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this fragment's request.
     */
    private val REQUEST_RECORD_AUDIO_PERMISSION = 200

    /**
     * All three are checked and requested together, so one denied entry blocks the session.
     */
    private val PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    )

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives a
        // view rebuild and the session count is loaded only once.
        analysisWelcomeViewModel =
                ViewModelProviders.of(this).get(AnalysisWelcomeViewModel::class.java)
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_analysis_welcome, container, false)
        val textViewSessions = root.findViewById<AppCompatTextView>(R.id.text_number_of_sessions)
        val textViewSuggestions = root.findViewById<AppCompatTextView>(R.id.text_daily_tip_content)
        val startSessionButton = root.findViewById<AppCompatButton>(R.id.button_start_session)

        // Bound to viewLifecycleOwner so the observer is removed when the view is destroyed and
        // never touches stale views.
        analysisWelcomeViewModel.sessions.observe(viewLifecycleOwner, Observer<Int> { nSessions ->
            val sessionsTitle = getString(R.string.number_of_sessions_title, nSessions)
            val spannableString = SpannableString(sessionsTitle)
            // Colours the first occurrence of the number in the formatted title; for 12 sessions
            // the span covers the two characters of "12".
            val startSpanIndex = sessionsTitle.indexOf("$nSessions")
            val endSpanIndex = startSpanIndex + "$nSessions".length
            val secondaryTextColor = ContextCompat.getColor(this.activity?.applicationContext!!,
                    R.color.colorSecondaryText)
            spannableString.setSpan(
                    ForegroundColorSpan(secondaryTextColor),
                    startSpanIndex, endSpanIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textViewSessions.text = spannableString;
        })

        analysisWelcomeViewModel.suggestion.observe(viewLifecycleOwner, Observer<String> { description ->
            textViewSuggestions.text = description
        })

        // Runs on each view creation, so a rebuilt view can show a different tip even though the
        // view model is kept.
        analysisWelcomeViewModel.pickAtRandomSuggestion()

        // This fragment handles the click itself; onClick dispatches on the view id.
        startSessionButton.setOnClickListener(this)

        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.analysis_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_instructions -> {
                findNavController().navigate(R.id.action_navigation_analysis_to_instructionsActivity)
            }
            R.id.action_settings -> {
                val settingsActivity = Intent(activity, SettingsActivity::class.java)
                startActivity(settingsActivity)
            }
        }
        // Both menu branches still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.button_start_session -> {
                // Checked on every tap, so permissions revoked in system settings are asked for
                // again.
                if (checkRecordingPermission()) {
                    goToAnalysis()
                } else {
                    requestRecordingPermissions()
                }
            }
        }
    }

    /**
     * Switch to Analysis fragment
     */
    private fun goToAnalysis() {
        findNavController().navigate(R.id.action_navigation_analysis_to_analysisFragment)
    }

    /**
     * Show dialog with permissions request
     */
    private fun requestRecordingPermissions() {
        requestPermissions(PERMISSIONS, REQUEST_RECORD_AUDIO_PERMISSION)
    }

    /**
     * Check if recording permissions are granted
     */
    private fun checkRecordingPermission() = activity?.let {
        hasPermissions(
                it.applicationContext,
                *PERMISSIONS
        )
    } ?: false


    /**
     * Check if all given permissions are granted
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean = permissions.all {
        ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Any denied entry, or an empty result of a cancelled request, leaves the user on this
            // screen. The next tap asks again.
            (grantResults.isNotEmpty() && grantResults.all { it -> it == PackageManager.PERMISSION_GRANTED }).also { allGranted ->
                if(allGranted) {
                    goToAnalysis()
                }
            }
        }
    }

}
