/*
 * Follows one scenario across the sessions tab. Three stored sessions on two days are listed by
 * day with their counts, a day opens its sessions, and a session opens in the analysis screen for
 * playback. Edit mode then deletes first one session and then a whole day, files and records
 * included. The purchase comes first because days stay locked without it.
 */
package com.gartetra.vocalfeel

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.ui.ProgressDialogFragment
import com.gartetra.vocalfeel.ui.analysis.AnalysisFragment
import com.gartetra.vocalfeel.ui.sessions.SessionsDetailFragment
import com.gartetra.vocalfeel.ui.sessions.SessionsDetailViewModel
import com.gartetra.vocalfeel.ui.sessions.SessionsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

class SessionsTest : AppTest() {

    private fun day(date: Int, hour: Int, minute: Int): Date =
        Calendar.getInstance().apply { set(2026, Calendar.MARCH, date, hour, minute, 0) }.time

    /**
     * Reads the text of the view with this id in each row, in row order.
     */
    private fun texts(rows: List<View>, id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }

    @Test
    fun sessionsAreGroupedByDayOpenedForPlaybackAndDeletedInEditMode() {
        val first = storeSession(day(10, 10, 0), null)
        val second = storeSession(day(10, 10, 5), "Warmer")
        val later = storeSession(day(11, 9, 0), null)
        val main = launchMain(R.id.navigation_sessions_group)
        deliverProPurchase()

        // One row per day, newest first, with its counts
        var rows = rows(currentFragment(main).requireView(), R.id.recycler_view_sessions)
        assertEquals(listOf(Utils.format(later.datetime, app), Utils.format(first.datetime, app)), texts(rows, R.id.title))
        // "1 note" counts only the session that was given a note.
        assertEquals(listOf("1 recording", "2 recordings, 1 note"), texts(rows, R.id.subtitle))

        // A day opens its sessions, oldest first, and a session opens for playback
        val group = currentFragment(main)
        rows[1].performClick()
        idle()
        val detail = currentFragment(main) as SessionsDetailFragment
        // Each screen left for the next drops its view's observers, so none piles up on return
        assertFalse(ViewModelProvider(group).get(SessionsViewModel::class.java).sessions.hasObservers())
        val sessionRows = rows(detail.requireView(), R.id.recycler_view_sessions)
        assertEquals(listOf(first.getFileName(), second.getFileName()), texts(sessionRows, R.id.title))
        sessionRows[1].performClick()
        idle()
        val analysis = currentFragment(main) as AnalysisFragment
        assertFalse(ViewModelProvider(detail).get(SessionsDetailViewModel::class.java).sessions.hasObservers())
        assertEquals(AnalysisFragment.EXISTING_SESSION_MODE, analysis.mode)
        assertEquals(second.getFileName(), analysis.requireArguments().getString(AnalysisFragment.ARG_FILE_NAME))
        assertEquals("Warmer", analysis.requireArguments().getString(AnalysisFragment.ARG_NOTE))

        // In the day's edit mode a tap deletes that session, file and record
        navHost(main).navController.popBackStack()
        idle()
        shadowOf(main).clickMenuItem(R.id.action_edit_sessions)
        idle()
        // Sessions run oldest first, so row 0 is first.
        rows(currentFragment(main).requireView(), R.id.recycler_view_sessions)[0].performClick()
        // The list is polled until it shows one row, rather than checked right after the tap.
        waitFor { rows(currentFragment(main).requireView(), R.id.recycler_view_sessions).size == 1 }
        assertFalse(Storage(app).getFile(first.getFileName()!!).exists())
        // second and later remain.
        assertEquals(2, VocalFeelJsonDataLoader.instance.fetchSessionsNumber())

        // In edit mode a tap on a day shows the progress dialog while its sessions are deleted
        shadowOf(main).clickMenuItem(R.id.action_done_sessions)
        // Done leaves edit mode before going back to the day list, where edit is offered again.
        navHost(main).navController.popBackStack()
        idle()
        shadowOf(main).clickMenuItem(R.id.action_edit_sessions)
        idle()
        rows = rows(currentFragment(main).requireView(), R.id.recycler_view_sessions)
        // Days run newest first, so row 0 is the later day, which holds a single session.
        rows[0].performClick()
        // The dialog is added by a fragment transaction; running pending transactions makes it
        // findable at once.
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(main.supportFragmentManager.findFragmentByTag("loading_dialog") is ProgressDialogFragment)
        // The dialog going away marks the end of the deletion.
        waitFor { main.supportFragmentManager.findFragmentByTag("loading_dialog") == null }
        rows = rows(currentFragment(main).requireView(), R.id.recycler_view_sessions)
        assertEquals(listOf(Utils.format(first.datetime, app)), texts(rows, R.id.title))
        assertFalse(Storage(app).getFile(later.getFileName()!!).exists())
        // Of the three sessions, only second is left.
        assertEquals(listOf(second.getFileName()), VocalFeelJsonDataLoader.instance.fetchSessionsData().map { it.getFileName() })
    }
}
