/*
 * Lists the exercises of the tutorial chosen on the tutorials screen, reading them from an
 * activity-scoped TutorialDetailsViewModel that TutorialsFragment filled before navigating. A tap
 * on a locked video navigates to the paywall. A tap on an open video plays it only once the
 * expansion files are delivered. Otherwise it checks or requests storage permissions, and a full
 * grant in onRequestPermissionsResult leads to the downloader screen.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.VocalFeelApplication
import com.gartetra.vocalfeel.models.VocalFeelExercise
import java.util.TreeSet

/**
 * Launches a fragment to display details from a tutorial, i.e. a category of exercises.
 */
class TutorialDetailsFragment : Fragment(), ExercisesAdapter.OnLockedVideoClickListener {

    private lateinit var viewModel: TutorialDetailsViewModel

    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's storage
     * request.
     */
    private val REQUEST_STORAGE_PERMISSION = 300
    private val PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, not the fragment, so this is the instance TutorialsFragment
        // filled through loadExercises.
        viewModel = ViewModelProviders.of(requireActivity()).get(TutorialDetailsViewModel::class.java)
        val root = inflater.inflate(R.layout.tutorial_details_fragment, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view_tutorial_exercises)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Starts empty; the observer below supplies the exercises once LiveData delivers a value.
        val exercisesAdapter = ExercisesAdapter(emptyList(), this)
        recyclerView.adapter = exercisesAdapter
        viewModel.exercises.observe(viewLifecycleOwner, object : Observer<TreeSet<VocalFeelExercise>> {
            override fun onChanged(data: TreeSet<VocalFeelExercise>) {
                // The TreeSet is converted in its own sort order, so rows appear in the order the
                // set keeps.
                exercisesAdapter.setData(data.toList())
            }
        })

        return root
    }

    override fun onLockedVideoClicked() {
        findNavController().navigate(R.id.action_navigation_tutorial_details_to_payWallActivity)
    }

    /**
     * Playback waits for the expansion files; without storage permission the request is made and
     * the download starts only from onRequestPermissionsResult.
     */
    override fun onOpenVideoClicked(videoUri: Uri) {
        if (this.areVideosToBeDownloaded()) {

            if (this.checkRecordingPermission()) {
                goToExpansionFileDownload()
            } else {
                requestRecordingPermissions()
            }

        } else {
            goToVideoPlayer(videoUri)
        }
    }

    private fun goToVideoPlayer(videoUri: Uri) {
        val action =
            TutorialDetailsFragmentDirections.actionNavigationTutorialDetailsToVideoActivity().apply {
                setVideoUri(videoUri.toString())
            }
        findNavController().navigate(action)
    }

    private fun goToExpansionFileDownload() {
        findNavController().navigate(R.id.action_navigation_tutorial_details_to_downloaderActivity)
    }

    private fun areVideosToBeDownloaded() = !VocalFeelApplication.instance.expansionFilesDelivered()

    private fun requestRecordingPermissions() {
        requestPermissions(PERMISSIONS, REQUEST_STORAGE_PERMISSION)
    }

    /**
     * Yields false when the fragment has no activity, which sends the caller to request
     * permissions.
     */
    private fun checkRecordingPermission() =
        activity?.applicationContext?.let {
            hasPermissions(
                it,
                *PERMISSIONS
            )
        } ?: false


    /**
     * Returns false at the first permission not granted; an empty list yields true.
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        permissions.forEach {
            if (ActivityCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // an empty result means the request was cancelled
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            goToExpansionFileDownload()
    }
}
