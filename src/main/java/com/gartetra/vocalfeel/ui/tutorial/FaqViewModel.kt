/*
 * Holds the FAQ list for FaqActivity, fetched once from VocalFeelJsonDataLoader when the view
 * model is created and exposed read-only as LiveData; the text value is set alongside it.
 */
package com.gartetra.vocalfeel.ui.tutorial

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelFAQ

class FaqViewModel : ViewModel() {

    private val _text = MutableLiveData<String>()
    private val _faqs = MutableLiveData<List<VocalFeelFAQ>>()
    val text: LiveData<String> = _text
    val faqs: LiveData<List<VocalFeelFAQ>> = _faqs

    init { _text.value = "This is notifications Fragment"; _faqs.value = loadFAQs() }

    private fun loadFAQs(): List<VocalFeelFAQ> { return VocalFeelJsonDataLoader.instance.fetchFaqData() }
}
