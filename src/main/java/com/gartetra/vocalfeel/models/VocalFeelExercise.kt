/*
 * Models one exercise, built from direct values or from a JSON object, and ordered by orderIndex
 * so that tutorials can keep their exercises sorted.
 */
package com.gartetra.vocalfeel.models

import org.json.JSONObject

class VocalFeelExercise() : Comparable<VocalFeelExercise> {
    var id : Int = 0
    var orderIndex : Int = 0
    /**
     * Reading this before a constructor has set it throws UninitializedPropertyAccessException.
     */
    lateinit var filename : String
    lateinit var description : String
    var locked : Boolean = false


    constructor(id : Int, orderIndex : Int, filename: String, description: String) : this() {
        this.id = id
        this.orderIndex = orderIndex
        this.filename = filename
        this.description = description
    }

    /**
     * A missing or mistyped key makes getInt or getString throw JSONException.
     */
    constructor(json: JSONObject) : this() {
        orderIndex = json.getInt("orderIndex")
        id = json.getInt("videoId")
        filename = json.getString("videoFilename")
        description = json.getString("videoDescription")
    }

    /**
     * Lowercases independently of the locale and replaces spaces only, e.g. "Lip Trill" gives
     * "lip_trill".
     */
    fun filenameAsRawResource() : String {
        return filename.lowercase().replace(" ", "_")
    }

    fun lock() {
        locked = true
    }

    fun unlock() {
        locked = false
    }

    /**
     * Only orderIndex is compared, so a TreeSet treats two exercises with the same orderIndex as
     * duplicates.
     */
    override fun compareTo(other: VocalFeelExercise): Int {
        return this.orderIndex.compareTo(other.orderIndex)
    }
}
