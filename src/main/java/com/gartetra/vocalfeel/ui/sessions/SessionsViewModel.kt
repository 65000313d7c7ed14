/*
 * Reads saved sessions, sorts them newest first, groups them by formatted date and publishes the
 * map through LiveData, alongside edit-mode and deletion-result flags. Since sorting comes before
 * grouping and mutableMapOf keeps insertion order, both the date groups and the sessions inside
 * each group come out newest first. Deletion runs on a background coroutine and reports once
 * through deleteDone after every requested session has been processed.
 */
package com.gartetra.vocalfeel.ui.sessions

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gartetra.vocalfeel.Utils
import com.gartetra.vocalfeel.VocalFeelApplication
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionsViewModel : ViewModel() {
    val LOG_TAG = SessionsViewModel::class.java.simpleName

    private val _sessions = MutableLiveData<Map<String, List<VocalFeelSession>>>()
    private val _editMode = MutableLiveData<Boolean>()
    private val _deleteDone = MutableLiveData<Boolean>()

    val sessions = _sessions
    val editMode = _editMode
    val deleteDone = _deleteDone

    fun loadSessions() {
        val results = VocalFeelJsonDataLoader.instance.fetchSessionsData()
        // Assigning value is allowed only on the main thread, so loadSessions must be called from
        // the main thread.
        _sessions.value = groupByDate(results.sortedByDescending { s -> s.datetime })
    }

    private fun groupByDate(sessions: List<VocalFeelSession>): Map<String, List<VocalFeelSession>> {
        val out = mutableMapOf<String, MutableList<VocalFeelSession>>()

        sessions.forEach { s ->
            val sessionDate = s.datetime
            val context = VocalFeelApplication.instance.applicationContext
            val sessionDateFormatted = Utils.format(sessionDate, context)

            // Sessions whose dates format to the same label share one list, which the first of
            // them creates.
            out.getOrPut(sessionDateFormatted) { mutableListOf() }.add(s)

        }
        return out
    }

    fun setEditMode() {
        _editMode.value = true
    }

    fun exitEditMode() {
        _editMode.value = false
    }

    fun deleteSessions(sessions: List<VocalFeelSession>) {
        // GlobalScope ties this work to no lifecycle, so it keeps running after the ViewModel is
        // cleared.
        GlobalScope.launch(Dispatchers.IO) {
            var successCount = 0
            val storage = Storage(VocalFeelApplication.instance)

            sessions.forEach {
                var isDeletedFromStorage = false
                var isDeletedFromJson = false
                try {
                    val fileName: String = it.getFileName() ?: ""
                    val tobeDeletedFile = storage.getFile(fileName)
                    if (tobeDeletedFile.exists()) {
                        isDeletedFromStorage = storage.delete(tobeDeletedFile)
                    } else {
                        // A file that is already gone counts as deleted, so the JSON entry can
                        // still be removed.
                        isDeletedFromStorage = true
                    }

                } catch (ex: Exception) {
                    // After an exception isDeletedFromStorage stays false, so the JSON entry is
                    // kept and the session is not counted.
                    Log.e(LOG_TAG, ex.message, ex)
                }

                // File deleted? Remove the session from the JSON data too
                if (isDeletedFromStorage) {
                    isDeletedFromJson = VocalFeelJsonDataLoader.instance.deleteSession(it)
                }

                if (isDeletedFromStorage && isDeletedFromJson) {
                    successCount++
                }
            }

            Log.e(LOG_TAG, "$successCount of ${sessions.size} deleted!")

            withContext(Dispatchers.Main) {
                // The flag is true only when every session was fully removed. For example, 2 of 3
                // gives false, and an empty list gives 0 == 0, which is true.
                _deleteDone.postValue(successCount == sessions.size)
            }
        }

    }
}
