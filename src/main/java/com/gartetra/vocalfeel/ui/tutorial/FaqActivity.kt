/*
 * Lists the FAQ entries from FaqViewModel vertically. The adapter starts empty and is refilled
 * each time the view model's FAQ LiveData emits. Both the close button and the back key leave the
 * screen through onBackPressed, so they share the slide-out animation.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.VocalFeelFAQ

class FaqActivity: AppCompatActivity() {

    private lateinit var faqViewModel: FaqViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        faqViewModel = ViewModelProviders.of(this).get(FaqViewModel::class.java)

        setContentView(R.layout.activity_faq)

        val closeButton: AppCompatImageButton = findViewById(R.id.button_close)
        val faqView: RecyclerView = findViewById(R.id.recycler_view_faqs)
        val layoutManager = LinearLayoutManager(this)

        closeButton.setOnClickListener { onBackPressed() }

        faqView.layoutManager = layoutManager
        val adapter = FaqsAdapter(listOf())
        faqView.adapter = adapter

        faqViewModel.text.observe(this, Observer<String> { })

        // LiveData hands an observer its current value once the activity is started, so the list
        // loaded in the view model's init reaches the adapter without a further call.
        faqViewModel.faqs.observe(this, Observer<List<VocalFeelFAQ>> { faqs -> adapter.setData(faqs) })

    }

    override fun onBackPressed() { finish(); overridePendingTransition(-1, R.anim.slide_out_up) }
}
