/*
 * Shows the grouped sessions list and links it to two view models. The fragment-scoped
 * SessionsViewModel supplies the grouped map, the edit-mode flag and the delete results. The
 * activity-scoped BillingViewModel supplies the pro status that locks the rows. Each sessions load
 * sets the adapter data and then queries purchases, and the resulting pro status updates the lock.
 * A delete runs in this order: a row tap in edit mode shows a progress dialog and calls
 * deleteSessions, and deleteDone then hides the dialog, shows a toast on failure and reloads.
 */
package com.gartetra.vocalfeel.ui.sessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.billing.BillingViewModel
import com.gartetra.vocalfeel.billing.localdb.ProStatus
import com.gartetra.vocalfeel.models.VocalFeelSession
import com.gartetra.vocalfeel.ui.ProgressDialogFragment
import com.gartetra.vocalfeel.ui.loading

class SessionsGroupFragment : Fragment(), SessionsGroupAdapter.OnItemClickListener {

  private lateinit var sessionsViewModel: SessionsViewModel
  private lateinit var billingViewModel: BillingViewModel

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    sessionsViewModel =
      ViewModelProviders.of(this).get(SessionsViewModel::class.java)
    // Because this is scoped to the activity, the billing state is shared with other fragments of
    // the same activity.
    billingViewModel =
      ViewModelProviders.of(requireActivity()).get(BillingViewModel::class.java)
    setHasOptionsMenu(true)
    val root = inflater.inflate(R.layout.fragment_sessions_group, container, false)

    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view_sessions)
    recyclerView.layoutManager = LinearLayoutManager(context)
    // An empty sorted map stands in until the first sessions value arrives.
    val sessionsAdapter = SessionsGroupAdapter(sortedMapOf(), this)
    recyclerView.adapter = sessionsAdapter

    // Whenever the sessions change, update the adapter
    sessionsViewModel.sessions.observe(
        viewLifecycleOwner,
        Observer<Map<String, List<VocalFeelSession>>> {
          sessionsAdapter.setData(it)
          // The purchase status is queried again after each load, so the lock state is refreshed
          // along with the data.
          billingViewModel.queryPurchases()
        }
    )
    // On delete result
    sessionsViewModel.deleteDone.observe(viewLifecycleOwner, Observer {
      activity?.loading(false, ProgressDialogFragment())
      if (!it) {
        Toast.makeText(requireActivity(), R.string.error_delete_sessions, Toast.LENGTH_LONG).show()
      }
      // Sessions are reloaded whether or not the delete succeeded, so the list matches what is
      // stored.
      sessionsViewModel.loadSessions()
    })
    // Edit mode observer
    sessionsViewModel.editMode.observe(viewLifecycleOwner, Observer {
      // The menu is invalidated so that onCreateOptionsMenu can switch between the edit and done
      // menus.
      activity?.invalidateOptionsMenu()
      if (it) {
        sessionsAdapter.setEditMode()
      } else {
        sessionsAdapter.exitEditMode()
        // When edit mode ends and no groups are left, the fragment leaves the screen. itemCount
        // reflects the data most recently passed to setData.
        if (sessionsAdapter.itemCount == 0) activity?.onBackPressed()
      }
    })

    // Load the sessions
    sessionsViewModel.loadSessions()

    billingViewModel.proStatusLiveData.observe(viewLifecycleOwner, Observer<ProStatus> { proStatus ->
      proStatus?.let {
        // Rows are locked when the user is not entitled. A null status is ignored and leaves the
        // current lock state in place.
        sessionsAdapter.setLocked(!it.entitled)
      }
    })

    return root
  }

  override fun onResume() {
    super.onResume()

    // Reload the sessions when returning to this screen
    sessionsViewModel.loadSessions()
  }

  override fun onItemClicked(
    day: String,
    locked: Boolean
  ) {
    // The locked value comes from the adapter state when the row was bound.
    if (locked) {
      // Items can only be explored if subscribed
      findNavController().navigate(R.id.action_navigation_sessions_to_payWallActivity)
    } else {
      // Navigate to the corresponding detail page
      val args = bundleOf(SessionsDetailFragment.ARG_SELECTED_DAY to day)
      findNavController().navigate(R.id.action_navigation_sessions_group_to_sessionsDetailFragment, args)
    }
  }

  override fun onCreateOptionsMenu(
    menu: Menu,
    inflater: MenuInflater
  ) {
    // A null editMode is treated as not editing, so the edit menu is shown.
    if (sessionsViewModel.editMode.value == true) {
      inflater.inflate(R.menu.sessions_menu_done, menu)
    } else {
      inflater.inflate(R.menu.sessions_menu_edit, menu)
    }
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.action_edit_sessions -> {
        sessionsViewModel.setEditMode()
      }
      R.id.action_done_sessions -> {
        sessionsViewModel.exitEditMode()
      }
    }
    // The selection is always passed on to super, whatever item was handled.
    return super.onOptionsItemSelected(item)
  }

  override fun onItemEdit(
    sessions: List<VocalFeelSession>,
    action: SessionsGroupAdapter.OnItemClickListener.EditAction
  ) {
    // NONE is accepted but has no effect.
    when (action) {
      SessionsGroupAdapter.OnItemClickListener.EditAction.DELETE -> {
        activity?.loading(true, ProgressDialogFragment())
        sessionsViewModel.deleteSessions(sessions)
      }
      else -> {}
    }
  }

}
