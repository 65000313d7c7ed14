/*
 * A plain spinner shown as a dialog that the user cannot dismiss.
 */
package com.gartetra.vocalfeel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * Loading dialog shown through FragmentActivity.loading while work is in progress.
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and touches outside the dialog do not dismiss it; only code can.
        isCancelable = false
    }

    /**
     * The whole content is a bare ProgressBar, with no layout resource.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(requireContext())
}
