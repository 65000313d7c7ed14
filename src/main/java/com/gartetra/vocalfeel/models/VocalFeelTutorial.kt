/*
 * Groups a chapter's exercises under an id and title, and keeps them in a TreeSet sorted by
 * orderIndex.
 */
package com.gartetra.vocalfeel.models

import org.json.JSONObject
import java.util.TreeSet

class VocalFeelTutorial() {
    var id : Int = 0
    lateinit var title : String
    var exercises : TreeSet<VocalFeelExercise> = sortedSetOf()

    constructor(id: Int, title: String) : this() {
        this.id = id
        this.title = title
    }

    constructor(json: JSONObject) : this() {
        id = json.getInt("chapterId")
        title = json.getString("chapterTitle")
    }

    /**
     * TreeSet.add ignores an exercise whose orderIndex matches one already in the set.
     */
    fun addExercise(exercise : VocalFeelExercise) {
        exercises.add(exercise)
    }
}
