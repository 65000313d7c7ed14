/*
 * Loads FAQ, tutorial and suggestion lists from raw resources that hold JSON arrays, and keeps
 * recording sessions as one Gson-serialized JSON list in SharedPreferences, with a session count
 * stored beside it. The three asset loaders share getAssetJsonData, which finds a raw resource by
 * name through the application instance. Every session write reads the whole stored list, changes
 * it in memory, and stores it back with the count reset to the new list size. fetchSessionsData
 * returns a sorted set, so its order comes from how VocalFeelSession compares.
 */
package com.gartetra.vocalfeel.corelogic

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gartetra.vocalfeel.VocalFeelApplication
import com.gartetra.vocalfeel.models.VocalFeelExercise
import com.gartetra.vocalfeel.models.VocalFeelFAQ
import com.gartetra.vocalfeel.models.VocalFeelSession
import com.gartetra.vocalfeel.models.VocalFeelSuggestion
import com.gartetra.vocalfeel.models.VocalFeelTutorial
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet
import kotlin.collections.sortedSetOf

class VocalFeelJsonDataLoader {

    companion object {
        val instance = VocalFeelJsonDataLoader()

        /**
         * The reified T lets the TypeToken keep the full generic type, such as
         * List<VocalFeelSession>, so Gson builds elements of that class. The ArrayList casts below
         * rely on Gson's default of building an ArrayList for a List type.
         */
        inline fun <reified T> fromJson(json: String) = Gson().fromJson<T>(json, object: TypeToken<T>() {}.type)
    }

    private val PREFS_TAG = "SharedPrefs"
    private val PREFERENCES_SESSIONS_KEY = "Sessions"
    private val PREFERENCES_SESSIONS_NUMBER_KEY = "SessionsNumber"
    val FAQ_FILE_NAME = "faqjson"
    val SUGGESTIONS_FILE_NAME = "suggestions"
    val TUTORIAL_FILE_NAME = "tutorial"

    @Throws(JSONException::class)
    fun fetchFaqData(): List<VocalFeelFAQ> {

        val faqList = ArrayList<VocalFeelFAQ>()

        val jsonData = getAssetJsonData(FAQ_FILE_NAME)
        // A malformed file makes this throw JSONException, as the method declares.
        val jsonArray = JSONArray(jsonData)
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            faqList.add(VocalFeelFAQ(jsonObject))
        }


        return faqList
    }

    fun fetchTutorialData() : List<VocalFeelTutorial> {

        val tutorialList = HashMap<Int, VocalFeelTutorial>()

        val jsonData = getAssetJsonData(TUTORIAL_FILE_NAME)

        val jsonArray = JSONArray(jsonData)

        // Each entry is one exercise; exercises sharing a tutorial id are grouped into that tutorial
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val tutorial = VocalFeelTutorial(jsonObject)

            val exercise = VocalFeelExercise(jsonObject)

            // Tutorials above the limit get locked exercises; with a limit of 2, ids 3 and up are
            // locked.
            if (tutorial.id  > AppConfigurator.LOCKED_TUTORIAL_INDEX) {
                exercise.lock() }

            // Only the first entry for an id supplies the tutorial object that is kept. Later
            // entries with that id add just their exercise, and their own tutorial object is
            // dropped.
            if (tutorialList.containsKey(tutorial.id)) {
                tutorialList[tutorial.id]?.addExercise(exercise)
                continue
            }
            tutorial.addExercise(exercise)
            tutorialList[tutorial.id] = tutorial
        }

        // HashMap order is undefined, so the result is sorted by id before it is returned.
        return tutorialList.values.toList().sortedBy { it.id }
    }

    fun fetchSuggestionsData(): List<VocalFeelSuggestion> {

        val suggestionsList = ArrayList<VocalFeelSuggestion>()

        val jsonData = getAssetJsonData(SUGGESTIONS_FILE_NAME)
        val jsonArray = JSONArray(jsonData)
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            suggestionsList.add(VocalFeelSuggestion(jsonObject))
        }

        return suggestionsList
    }

    // Reads the whole content of res/raw/<filename> as a UTF-8 string
    private fun getAssetJsonData(filename: String): String? {
        val json: String?

        try {
            val applicationContext: Context = VocalFeelApplication.instance.applicationContext
            // getIdentifier returns 0 for an unknown name. openRawResource then throws
            // Resources.NotFoundException, which the IOException handler does not catch.
            val inputStream = applicationContext.resources.openRawResource(
                applicationContext.resources
                    .getIdentifier(
                        filename,
                        "raw", applicationContext.packageName
                    ))

            json = inputStream.use {
                // The buffer is sized by available() and filled by a single read, so this relies
                // on a raw resource reporting its whole length at once.
                val size = it.available()
                val buffer = ByteArray(size)
                it.read(buffer)
                String(buffer)
            }

        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    fun fetchSessionsData() : TreeSet<VocalFeelSession> {
        val sessionList = sortedSetOf<VocalFeelSession>()

        val prefs = VocalFeelApplication.instance.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE)
        // When no sessions have been stored yet, the default is an empty string and nothing is
        // parsed.
        val jsonVal = prefs.getString(PREFERENCES_SESSIONS_KEY, "").toString()

        if (jsonVal.isNotEmpty()) {
            sessionList.addAll(fromJson<List<VocalFeelSession>>(jsonVal))
        }

        return sessionList

    }

    fun fetchSessionsDataOfDay(day: Date) =
        fetchSessionsData().filter {
            // Both dates are formatted to the day in the default time zone, so sessions at 09:00
            // and at 23:59 on the same date both match.
            SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(day) ==
                    SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(it.datetime) }



    fun fetchSession(date: Date) :  VocalFeelSession? {
        // The match is exact Date equality, down to the millisecond.
        return fetchSessionsData().find { it.datetime == date }
    }
    /**
     * This count is rewritten as the list size on each write, and it is 0 before any session is
     * stored.
     */
    fun fetchSessionsNumber() : Int {
        val prefs = VocalFeelApplication.instance.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE)
        return prefs.getInt(PREFERENCES_SESSIONS_NUMBER_KEY, 0)
    }

    fun addNewSession(session : VocalFeelSession) {
        val prefs = VocalFeelApplication.instance.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE)
        var sessionList : ArrayList<VocalFeelSession>
        val jsonVal = prefs.getString(PREFERENCES_SESSIONS_KEY, "").toString()

        sessionList = if (jsonVal.isNotEmpty()) {
                fromJson<List<VocalFeelSession>>(jsonVal) as ArrayList<VocalFeelSession>
        } else {
            ArrayList<VocalFeelSession>()
        }

        // The new session goes at the end of the list, so after this the stored count is one more
        // than before.
        sessionList.add(session)

        prefs.edit()
            .putString(PREFERENCES_SESSIONS_KEY, Gson().toJson(sessionList))
            .putInt(PREFERENCES_SESSIONS_NUMBER_KEY, sessionList.size)
            .apply()
    }

    fun deleteSession(session : VocalFeelSession) : Boolean {
        val prefs = VocalFeelApplication.instance.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE)
        var sessionList : ArrayList<VocalFeelSession>
        val jsonVal = prefs.getString(PREFERENCES_SESSIONS_KEY, "").toString()
        
        sessionList = if (jsonVal.isNotEmpty()) {
            fromJson<List<VocalFeelSession>>(jsonVal) as ArrayList<VocalFeelSession>
        } else {
            ArrayList<VocalFeelSession>()
        }

        // Every stored session with the same timestamp is removed, not only one. The list is
        // written back and true is returned even when nothing matched.
        sessionList.removeAll{it.datetime == session.datetime}

        prefs.edit()
            .putString(PREFERENCES_SESSIONS_KEY, Gson().toJson(sessionList))
            .putInt(PREFERENCES_SESSIONS_NUMBER_KEY, sessionList.size)
            .apply()
        return true
    }

    fun updateSessionNote(
        note : String,
        filename : String
        ) : Boolean {
        val prefs = VocalFeelApplication.instance.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE)
        var sessionList : ArrayList<VocalFeelSession>
        val jsonVal = prefs.getString(PREFERENCES_SESSIONS_KEY, "").toString()

        sessionList = if (jsonVal.isNotEmpty()) {
            fromJson<List<VocalFeelSession>>(jsonVal) as ArrayList<VocalFeelSession>
        } else {
            ArrayList<VocalFeelSession>()
        }

        // filter builds a new list, but it holds the same session objects, so setNote changes the
        // entries inside sessionList before it is serialized. Zero or several matches are all
        // accepted, and the method still returns true.
        sessionList.filter { it.getFileName() == filename }.forEach {
            it.setNote(note)
        }
        prefs.edit()
            .putString(PREFERENCES_SESSIONS_KEY, Gson().toJson(sessionList))
            .putInt(PREFERENCES_SESSIONS_NUMBER_KEY, sessionList.size)
            .apply()


        return true
    }


}
