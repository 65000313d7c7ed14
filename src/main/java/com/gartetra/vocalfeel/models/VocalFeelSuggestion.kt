/*
 * Holds one suggestion, built from direct values or from a JSON object.
 */
package com.gartetra.vocalfeel.models

import org.json.JSONObject

class VocalFeelSuggestion() {
    /**
     * This stays null only when the no-argument constructor is used.
     */
    var id: Int? = null
    lateinit var description: String

    constructor(id: Int, description: String) : this() {
        this.id = id
        this.description = description
    }

    constructor(json: JSONObject) : this() {
        id = json.getInt("suggestionId")
        description = json.getString("suggestionDescription")
    }
}
