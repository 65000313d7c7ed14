package com.gartetra.vocalfeel.ui.tutorial

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gartetra.vocalfeel.models.VocalFeelExercise
import java.util.TreeSet

/**
 * Tutorial details view model.
 * Hold exercises in a tutorial that are about to be displayed by [TutorialDetailsFragment].
 */
class TutorialDetailsViewModel : ViewModel() {

    /**
     * Starts with an empty set so observers get a non-null value before any load.
     */
    private val _exercises = MutableLiveData<TreeSet<VocalFeelExercise>>().apply {
        value = sortedSetOf()
    }
    val exercises: LiveData<TreeSet<VocalFeelExercise>> = _exercises

    /**
     * Subsequent observers will use exercises passed.
     */
    fun loadExercises(list: TreeSet<VocalFeelExercise>) {

        // postValue applies the set later on the main thread, so reading exercises right after
        // this call may still return the previous set.
        _exercises.postValue(list)
    }

}
