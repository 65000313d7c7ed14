/*
 * Records one session with its time, optional note, audio file and duration, and sorts sessions by
 * their time.
 */
package com.gartetra.vocalfeel.models

import java.util.Date

class VocalFeelSession(val datetime : Date, private var note : String?, private val audioFileName : String?, var duration : Long) : Comparable<VocalFeelSession> {

    fun setNote(note : String) {
        this.note = note
    }

    fun getNote() : String? {
        return note
    }

    fun getFileName() : String? {
        return audioFileName
    }

    /**
     * Returns false both when the note is null and when it is empty.
     */
    fun hasNote() : Boolean {
        note?.let { return it.isNotEmpty() }
        return false
    }

    override fun compareTo(other: VocalFeelSession): Int {
        return datetime.compareTo(other.datetime)
    }
}
