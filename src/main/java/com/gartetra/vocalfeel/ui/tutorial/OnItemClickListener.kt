package com.gartetra.vocalfeel.ui.tutorial

import com.gartetra.vocalfeel.models.VocalFeelTutorial

/**
 * On item click listener for tutorial recycler view.
 */
interface OnItemClickListener {

    /**
     * On item clicked.
     */
    fun onItemClicked(tutorial: VocalFeelTutorial)
}
