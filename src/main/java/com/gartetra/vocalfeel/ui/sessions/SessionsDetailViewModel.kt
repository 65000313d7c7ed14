/*
 * Loads one day's sessions sorted by ascending datetime, holds the edit-mode flag, and deletes a
 * session's recording file and its stored record, reporting the outcome through LiveData.
 */
package com.gartetra.vocalfeel.ui.sessions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.gartetra.vocalfeel.Utils
import com.gartetra.vocalfeel.VocalFeelApplication
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelSession

import java.util.Date

class SessionsDetailViewModel : ViewModel() {
    private val _sessions = MutableLiveData<List<VocalFeelSession>>()
    val sessions: MutableLiveData<List<VocalFeelSession>> = _sessions
    private val _editMode = MutableLiveData<Boolean>()
    val editMode: MutableLiveData<Boolean> = _editMode
    private val _deleteSucceed = MutableLiveData<Boolean>()
    val deleteSucceed: MutableLiveData<Boolean> = _deleteSucceed

    fun loadSessions(day: String) {
        // When the day string cannot be parsed into a date, nothing is posted and the list keeps
        // its previous value.
        Utils.parse(day, VocalFeelApplication.instance.applicationContext)?.let {
            _sessions.postValue(loadSessions(it))
        }
    }

    private fun loadSessions(day: Date) =
            VocalFeelJsonDataLoader
                .instance
                .fetchSessionsDataOfDay(day)
                .sortedBy { it.datetime }


    fun setEditMode() {
        // setValue, unlike postValue, must be called on the main thread.
        _editMode.value = true
    }

    fun exitEditMode() {
        _editMode.value = false
    }

    fun deleteSession(session: VocalFeelSession) {
        val storage = Storage(VocalFeelApplication.instance)
        var success: Boolean
        try {
            val file = storage.getFile(session.getFileName() ?: "")
            // A missing file counts as success, so the stored record is still removed.
            success = if(file.exists())
                storage.delete(file)
            else
                true
        }catch (e: Exception){
            _deleteSucceed.postValue(false)
            return
        }
        if(!success) {
            _deleteSucceed.postValue(false)
            return
        }

        success = VocalFeelJsonDataLoader.instance.deleteSession(session)
        // postValue delivers the result to observers on the main thread, whatever thread this runs
        // on.
        _deleteSucceed.postValue(success)
    }
}
