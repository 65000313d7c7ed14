/*
 * Shows the instructions layout full-screen; the close button and the back key both end the
 * activity with a slide-up exit animation.
 */
package com.gartetra.vocalfeel.ui.tutorial

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import com.gartetra.vocalfeel.R

/**
 * Activity for showing the instructions found in [R.layout.activity_instructions]
 */
class InstructionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructions)
        findViewById<AppCompatImageButton>(R.id.button_close).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        finish()
        // Called after finish() so the slide_out_up exit animation applies to this closing
        // activity.
        overridePendingTransition(-1, R.anim.slide_out_up)
    }
}
