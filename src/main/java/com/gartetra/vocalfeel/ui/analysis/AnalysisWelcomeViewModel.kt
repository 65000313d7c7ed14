/*
 * Holds the welcome screen's session count, read from the loader once when the view model is
 * built, and a tip text that starts empty until pickAtRandomSuggestion replaces it.
 */
package com.gartetra.vocalfeel.ui.analysis

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelSuggestion

import kotlin.random.Random

class AnalysisWelcomeViewModel : ViewModel() {

    private val _sessions = MutableLiveData<Int>().apply {
        value = VocalFeelJsonDataLoader.instance.fetchSessionsNumber()
    }

    private val _suggestion = MutableLiveData<String>().apply {
        value = ""
    }

    val sessions: LiveData<Int> = _sessions

    val suggestion: LiveData<String> = _suggestion

    fun pickAtRandomSuggestion() {
        val suggestionsData: List<VocalFeelSuggestion> = VocalFeelJsonDataLoader.instance.fetchSuggestionsData()
        // The upper bound is exclusive, so a list of 3 gives an index of 0, 1 or 2.
        val index = Random.nextInt(0, suggestionsData.size)
        // postValue hands the text to observers on the main thread after this method returns.
        _suggestion.postValue(suggestionsData[index].description)
    }
}
