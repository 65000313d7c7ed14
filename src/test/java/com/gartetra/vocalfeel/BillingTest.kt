/*
 * Checks the paywall screen and the purchase gate. With no purchase, opening a session day or a
 * locked exercise starts PayWallActivity. Once a PRO_YEARLY purchase has been delivered, the day
 * opens SessionsDetailFragment and the exercise starts DownloaderActivity instead.
 */
package com.gartetra.vocalfeel

import android.content.Intent
import android.text.Spanned
import android.text.style.BulletSpan
import android.view.View
import android.widget.TextView
import com.gartetra.vocalfeel.downloader.DownloaderActivity
import com.gartetra.vocalfeel.ui.paywall.PayWallActivity
import com.gartetra.vocalfeel.ui.sessions.SessionsDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Date

class BillingTest : AppTest() {

    /**
     * Must be called on the tutorials tab; it taps the third chapter, which the tests take to be
     * locked, then the play button of that chapter's first exercise.
     */
    private fun openLockedExercise(main: MainActivity) {
        val chapters = rows(currentFragment(main).requireView(), R.id.recycler_view_tutorials)
        chapters[2].performClick()
        // Runs the navigation to the chapter's exercises before their list is read from the new
        // current fragment.
        idle()
        rows(currentFragment(main).requireView(), R.id.recycler_view_tutorial_exercises)[0]
            .findViewById<View>(R.id.playView).performClick()
    }

    @Test
    fun thePaywallShowsItsPointsRecoversOnTheStoreAndCloses() {
        val paywall = launch(PayWallActivity::class.java)
        val description = paywall.findViewById<TextView>(R.id.text_description).text as Spanned
        assertTrue(description.startsWith(app.getString(R.string.paywall_description)))
        // The description carries exactly two bullet points after its opening text.
        assertEquals(2, description.getSpans(0, description.length, BulletSpan::class.java).size)
        assertTrue(description.contains(app.getString(R.string.paywall_description_first_point)))

        // No store: no price, and subscribing does nothing
        val subscribe = paywall.findViewById<TextView>(R.id.button_subscription)
        assertEquals(app.getString(R.string.paywall_subscribe), subscribe.text.toString())
        subscribe.performClick()
        assertNull(shadowOf(paywall).nextStartedActivity)

        paywall.findViewById<View>(R.id.text_recover_subscription).performClick()
        val store = shadowOf(paywall).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The data string names the pro_yearly product and this app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=pro_yearly&package=com.gartetra.vocalfeel", store.dataString)
        paywall.findViewById<View>(R.id.button_close).performClick()
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun withoutAPurchaseLockedDaysAndExercisesOpenThePaywall() {
        // A session stored now gives the sessions tab one day row to tap.
        storeSession(Date(), null)
        val main = launchMain(R.id.navigation_sessions_group)
        rows(currentFragment(main).requireView(), R.id.recycler_view_sessions)[0].performClick()
        // startedActivity consumes this start, so the later check sees only the start caused by
        // the exercise tap.
        assertEquals(PayWallActivity::class.java.name, startedActivity(main))

        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tutorials
        idle()
        openLockedExercise(main)
        assertEquals(PayWallActivity::class.java.name, startedActivity(main))
    }

    @Test
    fun aPurchaseOfProYearlyUnlocksTheSessionDaysAndTheLockedChapter() {
        storeSession(Date(), null)
        val main = launchMain(R.id.navigation_sessions_group)
        // Delivered after MainActivity is already up, so the unlock has to reach screens that are
        // already showing.
        deliverProPurchase()
        rows(currentFragment(main).requireView(), R.id.recycler_view_sessions)[0].performClick()
        idle()
        assertTrue(currentFragment(main) is SessionsDetailFragment)

        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tutorials
        idle()
        // A second delivery and granted permissions come before the tap, which is then expected to
        // start the downloader rather than the paywall.
        deliverProPurchase()
        grantAll()
        openLockedExercise(main)
        assertEquals(DownloaderActivity::class.java.name, startedActivity(main))
    }
}
