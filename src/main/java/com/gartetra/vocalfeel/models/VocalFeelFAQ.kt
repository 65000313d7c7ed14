/*
 * Holds one FAQ entry, built from direct values or from a JSON object.
 */
package com.gartetra.vocalfeel.models

import org.json.JSONObject

class VocalFeelFAQ() {
    lateinit var faqtitle : String
    lateinit var faqcontent : String

    constructor(faqtitle: String, faqcontent: String) : this() {
        this.faqtitle = faqtitle
        this.faqcontent = faqcontent
    }

    /**
     * Reads the question and answer keys, and getString throws JSONException if either key is
     * missing.
     */
    constructor(json: JSONObject) : this() {
        faqtitle = json.getString("question")
        faqcontent = json.getString("answer")
    }
}
