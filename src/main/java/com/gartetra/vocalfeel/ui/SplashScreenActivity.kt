package com.gartetra.vocalfeel.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.gartetra.vocalfeel.MainActivity
import com.gartetra.vocalfeel.R

class SplashScreenActivity : AppCompatActivity() {

    companion object {
        private var SPLASH_TIME_OUT:Long = 3000 // 3 seconds
    }

    // creating a handler to delay the
    // launch of the MainActivity
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_splash_screen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The runnable runs on the main thread's looper after SPLASH_TIME_OUT milliseconds.
        handler.postDelayed(object:Runnable{
            override fun run(){

                // intent is used to switch from one activity to another.
                // this is what transforms this splash screen into
                // the main activity of the application

                val intent = Intent(this@SplashScreenActivity,
                    MainActivity::class.java)
                startActivity(intent)
                // finish() takes the splash off the back stack, so Back from MainActivity does not
                // return here.
                finish()
            }
        }, SPLASH_TIME_OUT)
    }

    override fun onDestroy() {
        // A splash left (Back) or recreated (rotation) within the delay drops its pending start.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
