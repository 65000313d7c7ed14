/*
 * Mutable holder for the figures describing one computed spectrum; every field starts at zero
 * until a caller assigns it, and toString prints each one as "name: value" on its own line.
 */
package com.gartetra.vocalfeel.corelogic

/* Class that holds spectrum statistics */
class SpectrumStatistics {
    var fftCounter = 0
    var maxFrequency = 0F
    var peakFrequency = 0F
    var peakAmplitude = 0F
    var averageAmplitude = 0F
    var spr = 0F

    /**
     * Fields are printed in declaration order, and the text ends with a trailing line break.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("fftCounter: $fftCounter")
            .appendln()
            .append("maxFrequency: $maxFrequency")
            .appendln()
            .append("peakFrequency: $peakFrequency")
            .appendln()
            .append("peakAmplitude: $peakAmplitude")
            .appendln()
            .append("averageAmplitude: $averageAmplitude")
            .appendln()
            .append("spr: $spr")
            .appendln()

        return stringBuilder.toString()
    }
}
