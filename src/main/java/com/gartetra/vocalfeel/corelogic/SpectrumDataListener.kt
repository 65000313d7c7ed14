/*
 * Callback through which a computed SpectrumData result is delivered.
 */
package com.gartetra.vocalfeel.corelogic

import com.gartetra.vocalfeel.models.SpectrumData

public interface SpectrumDataListener {
    fun onComputedSpectrumData(spectrumData: SpectrumData)
}
