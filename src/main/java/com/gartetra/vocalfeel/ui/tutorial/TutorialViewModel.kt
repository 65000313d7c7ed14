/*
 * Holds the tutorial list for TutorialsFragment; loadTutorials fetches it synchronously from the
 * JSON loader singleton and sets it with setValue, which must run on the main thread, notifying
 * observers.
 */
package com.gartetra.vocalfeel.ui.tutorial

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelTutorial

/**
 * View model for holding the tutorials list.
 *
 */
class TutorialViewModel : ViewModel() {

    private val _tutorials = MutableLiveData<List<VocalFeelTutorial>>()
    val tutorials: LiveData<List<VocalFeelTutorial>> = _tutorials

    /**
     * Load tutorial data through [VocalFeelJsonDataLoader].
     */
    fun loadTutorials() {
        _tutorials.value = VocalFeelJsonDataLoader.instance.fetchTutorialData()
    }
}
