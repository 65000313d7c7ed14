/*
 * Screen listing one day's recorded sessions, with a toolbar switch between browsing and edit
 * mode. The day arrives as a navigation argument and goes to the ViewModel, whose sessions,
 * editMode and deleteSucceed LiveData drive the adapter, the options menu and reloads. Taps come
 * back from the adapter through the listener callbacks. A normal tap navigates to the analysis
 * screen, and an edit-mode tap asks the ViewModel to delete. A successful delete reloads the same
 * day, and leaving edit mode with an empty list closes the screen.
 */
package com.gartetra.vocalfeel.ui.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.VocalFeelSession
import com.gartetra.vocalfeel.ui.analysis.AnalysisFragment

class SessionsDetailFragment : Fragment(), SessionsDetailAdapter.OnItemClickListener {

    private lateinit var sessionsDetailViewModel: SessionsDetailViewModel
    private lateinit var day: String

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        sessionsDetailViewModel =
                ViewModelProviders.of(this).get(SessionsDetailViewModel::class.java)
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_sessions_group, container, false)
        val titleTextView = view.findViewById<AppCompatTextView>(R.id.text_sessions_title)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_sessions)
        val adapter = SessionsDetailAdapter(emptyList(), this)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        sessionsDetailViewModel.sessions.observe(viewLifecycleOwner,
            Observer<List<VocalFeelSession>> { adapter.setData(it) }
        )
        sessionsDetailViewModel.editMode.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                // Makes onCreateOptionsMenu run again so the toolbar swaps between the edit and
                // done menus.
                activity?.invalidateOptionsMenu()
                if(b) {
                    adapter.setEditMode()
                }
                else {
                    adapter.exitEditMode()
                    // If every session was deleted while editing, nothing is left to show, so the
                    // screen is popped on leaving edit mode.
                    if(adapter.itemCount == 0)
                        activity?.onBackPressed()
                }
            }
        })
        sessionsDetailViewModel.deleteSucceed.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(b: Boolean) {
                if(b) {
                    // Reloads the same day so the list reflects the delete. This observer reads
                    // day, which is assigned below, but LiveData delivers to viewLifecycleOwner
                    // only once it is started, after this method returns.
                    sessionsDetailViewModel.loadSessions(day)
                }
            }
        })

        // Falls back to an empty string when the argument is missing.
        day = arguments?.getString(ARG_SELECTED_DAY) ?: ""
        titleTextView.text = day
        sessionsDetailViewModel.loadSessions(day)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // A null editMode, before any switch, counts as not editing.
        if(sessionsDetailViewModel.editMode.value == true)
            inflater.inflate(R.menu.sessions_menu_done, menu)
        else
            inflater.inflate(R.menu.sessions_menu_edit, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu taps only change the ViewModel's flag; the adapter and menu follow through the
        // editMode observer.
        when (item.itemId) {
            R.id.action_done_sessions -> {
                sessionsDetailViewModel.exitEditMode();
            }
            R.id.action_edit_sessions -> {
                sessionsDetailViewModel.setEditMode();
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClicked(session: VocalFeelSession) {
        val bundle = bundleOf(AnalysisFragment.ARG_MODE to AnalysisFragment.EXISTING_SESSION_MODE)
        bundle.putString(AnalysisFragment.ARG_FILE_NAME, session.getFileName())
        // The note is passed as an empty string when the session has none.
        bundle.putString(AnalysisFragment.ARG_NOTE, session.getNote() ?: "")
        findNavController().navigate(R.id.action_sessionsDetailFragment_to_analysisFragment, bundle)
    }

    override fun onItemEdit(session: VocalFeelSession, action: SessionsDetailAdapter.OnItemClickListener.EditAction) {
        // Only DELETE acts; NONE leaves the session untouched.
        when (action) {
            SessionsDetailAdapter.OnItemClickListener.EditAction.DELETE -> {
                sessionsDetailViewModel.deleteSession(session)
            }
            else -> {}
        }
    }

    companion object {
        val ARG_SELECTED_DAY = "selectedDay"
    }
}
