/*
 * Starts the app the way the launcher would and reports what appears, asserting nothing. It reads
 * the launcher activity from the package manager, builds it with that intent, moves the main
 * looper 3 seconds and builds whatever activity was started. It then prints the tabs and every
 * visible non-empty text under the navigation host. Last, it draws the window with native graphics
 * into a bitmap saved as a PNG.
 */
package com.gartetra.vocalfeel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.Activity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, not a test of a job: launches the manifest's launcher activity as Android
 * does, lets the splash screen's 3 seconds pass, and prints what MainActivity then shows. A PNG
 * of the window goes to target/start.png.
 *
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here with a NullPointerException if the manifest names no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the intent's component, so whichever activity the manifest marks as
        // launcher is built.
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // If the splash started nothing, assigning null to this non-null Intent fails at once.
        val next: Intent = shadowOf(splash.get()).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible()
        shadowOf(Looper.getMainLooper()).idle()

        val window = main.get().window.decorView
        println("== ${next.component!!.shortClassName}")
        val tabs = main.get().findViewById<BottomNavigationView>(R.id.nav_view).menu
        println("Tabs: " + (0 until tabs.size()).joinToString(" | ") { tabs.getItem(it).title })
        printTexts(main.get().findViewById(R.id.nav_host_fragment))

        // Measured and laid out at a fixed 1080×1920, so the picture has that size.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/start.png")
    }

    private fun printTexts(view: View) {
        // Only the view's own visibility is checked, so text inside a hidden parent is still
        // printed.
        if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) println(view.text)
        // Children are visited depth-first in child order, so texts print in view-tree order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
