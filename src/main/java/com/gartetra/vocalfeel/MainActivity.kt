/*
 * Sets up the app's single activity: it inflates the layout, makes the toolbar the action bar
 * without a title, colours the system navigation bar, and binds both the action bar and the bottom
 * navigation view to the nav host's controller. It then logs whether the device reports the
 * low-latency and pro audio features. Up presses from the action bar are handled as Back presses.
 */
package com.gartetra.vocalfeel

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private val TAG = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        // Raises the toolbar in its parent's drawing order, so sibling views laid out over it do
        // not cover it.
        toolbar.bringToFront()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        window.navigationBarColor =
            ContextCompat.getColor(this, R.color.tabNavigationBackground)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // These three destinations count as top level, so the action bar shows no Up arrow on
        // them.
        val appBarConfiguration = AppBarConfiguration.Builder(
                setOf(
                    R.id.navigation_analysis, R.id.navigation_sessions_group, R.id.navigation_tutorials
                ))
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener {
                // Returning false reports that this fallback did not handle Up when the controller
                // itself cannot navigate up.
                false
            }
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        val hasLowLatencyFeature =
            packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)
        Log.d(TAG, "The device has audio Low Latency Feature: $hasLowLatencyFeature")

        val hasProFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)
        Log.d(TAG, "The device has audio Pro Feature: $hasProFeature")
    }

    /**
     * Turns Up into a Back press, so both buttons leave a screen the same way, and always reports
     * the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onSupportNavigateUp()
        onBackPressed()
        return true
    }
}
