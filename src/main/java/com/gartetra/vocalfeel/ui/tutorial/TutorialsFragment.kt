/*
 * Shows the tutorial list and opens a tutorial's exercises on tap. Tutorials come from
 * TutorialViewModel. Each time the list arrives, purchases are queried through BillingViewModel,
 * and an entitled pro status unlocks all exercises in the adapter. A tap hands the tutorial's
 * exercises to the activity-scoped TutorialDetailsViewModel before navigating, so the details
 * fragment reads them from there. The options menu offers an FAQ entry.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.billing.BillingViewModel
import com.gartetra.vocalfeel.billing.localdb.ProStatus
import com.gartetra.vocalfeel.models.VocalFeelTutorial

/**
 * Fragment for showing the tutorials list.
 */
class TutorialsFragment : Fragment(), OnItemClickListener {

    private lateinit var tutorialViewModel: TutorialViewModel
    private lateinit var sharedViewModel: TutorialDetailsViewModel
    private lateinit var billingViewModel: BillingViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        tutorialViewModel = ViewModelProviders.of(this).get(TutorialViewModel::class.java)
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        // Activity scope makes this the same instance TutorialDetailsFragment obtains, which is
        // how the selected exercises reach it.
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(TutorialDetailsViewModel::class.java)
        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_tutorial, container, false)
        // add recycler view
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view_tutorials)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val tutorialsAdapter = TutorialsAdapter(emptyList(), this)
        recyclerView.adapter = tutorialsAdapter

        tutorialViewModel.tutorials.observe(viewLifecycleOwner, object : Observer<List<VocalFeelTutorial>> {
            override fun onChanged(changes: List<VocalFeelTutorial>) {

                tutorialsAdapter.setData(changes)
                // Querying after each list update lets the pro status observer unlock the newly
                // set data, since setData replaces the list with exercises in whatever lock state
                // the loader returns.
                billingViewModel.queryPurchases()
            }
        })
        // Loaded here and again in onResume, so on first display the list, and with it the
        // purchase query, can run twice.
        tutorialViewModel.loadTutorials()

        billingViewModel.proStatusLiveData
            .observe(viewLifecycleOwner, object: Observer<ProStatus> {
                override fun onChanged(status: ProStatus?) {

                    // update ui
                    if (status != null && status.entitled) {
                        tutorialsAdapter.unlock()
                    }

                }
            })

        return root
    }

    override fun onItemClicked(tutorial: VocalFeelTutorial) {
        // The bundle is empty; the exercises travel through the shared view model instead of
        // navigation arguments.
        val data = Bundle()
        sharedViewModel.loadExercises(tutorial.exercises)
        findNavController().navigate(
            R.id.action_navigation_tutorials_to_tutorialDetailsFragment,
            data
        )
    }

    override fun onResume() {
        super.onResume()
        tutorialViewModel.loadTutorials()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.tutorial_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_faq) {

            // The result of super is returned even when the FAQ item was handled here.
            findNavController().navigate(R.id.action_navigation_tutorial_to_faqFragment)
        }

        return super.onOptionsItemSelected(item)
    }


}
