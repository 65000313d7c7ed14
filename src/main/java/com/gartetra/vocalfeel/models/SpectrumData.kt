/*
 * Holds a spectrum array together with its band count and statistics.
 */
package com.gartetra.vocalfeel.models

import com.gartetra.vocalfeel.corelogic.SpectrumStatistics

class SpectrumData(val spectrum : FloatArray, val bandCount : Int, val statistics : SpectrumStatistics) {
    /**
     * Prints only the band count and statistics, one per line, and leaves out the spectrum values.
     */
    override fun toString(): String = buildString {
        appendln("bandCount: $bandCount")
        appendln("statistics: $statistics")
    }
}
