/*
 * Lists whether a session is idle, recording or playing back audio.
 */
package com.gartetra.vocalfeel.enums

enum class SessionStatus {
    idle,
    recording,
    playing
}
