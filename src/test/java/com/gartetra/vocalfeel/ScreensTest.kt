/*
 * Drives the app's screens: the splash timing and the tabs it leads to, the welcome view's session
 * count and tip, the instructions and FAQ screens, and settings that must reach the analysis
 * screen. Two extensions at the end reach into objects and view trees. field reads a possibly
 * private field by reflection, and find searches a view tree for a view of a given class.
 */
package com.gartetra.vocalfeel

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.gartetra.vocalfeel.corelogic.FFTWeightingFunction
import com.gartetra.vocalfeel.corelogic.FFTWindowFunction
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelSession
import com.gartetra.vocalfeel.ui.SplashScreenActivity
import com.gartetra.vocalfeel.ui.analysis.AnalysisFragment
import com.gartetra.vocalfeel.ui.settings.SettingsActivity
import com.gartetra.vocalfeel.ui.spectrogram.GartetraPowerSpectrumView
import com.gartetra.vocalfeel.ui.spectrogram.GartetraSpectrogramView
import com.gartetra.vocalfeel.ui.tutorial.FaqActivity
import com.gartetra.vocalfeel.ui.tutorial.FaqsAdapter
import com.gartetra.vocalfeel.ui.tutorial.InstructionsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

class ScreensTest : AppTest() {

    @Test
    fun splashOpensMainActivityWithItsThreeTabsAfterThreeSeconds() {
        // A splash left (Back, rotation) within its delay opens nothing
        val left = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        // Destroyed before its delay runs out; the 3000 ms idled next would fire any start it had
        // scheduled.
        left.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // peekNextStartedActivity leaves the queue unchanged, unlike nextStartedActivity.
        assertNull(shadowOf(left.get()).peekNextStartedActivity())

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The main looper's clock moves 2900 ms, just short of the delay, so nothing has been
        // started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // 100 ms more reaches 3000 ms, the point at which MainActivity must be started and the
        // splash must finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // The splash's intent is passed on, so MainActivity starts as it would after the splash.
        val main = launch(MainActivity::class.java, next)
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(listOf("Analysis", "Sessions", "Tutorials"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        assertEquals(R.id.navigation_analysis, navHost(main).navController.currentDestination!!.id)
    }

    @Test
    fun welcomeShowsTheColouredSessionCountATipAndItsMenu() {
        // Two sessions make the count 2; their dates, notes and file names do not matter here.
        repeat(2) { VocalFeelJsonDataLoader.instance.addNewSession(VocalFeelSession(Date(it * 1000L), null, "f$it.wav", 1)) }
        val main = launchMain()
        val count = main.findViewById<TextView>(R.id.text_number_of_sessions).text as Spanned
        assertEquals(app.getString(R.string.number_of_sessions_title, 2), count.toString())
        // Exactly one coloured span, lying over the number alone.
        val span = count.getSpans(0, count.length, ForegroundColorSpan::class.java).single()
        assertEquals(ContextCompat.getColor(app, R.color.colorSecondaryText), span.foregroundColor)
        assertEquals("2", count.substring(count.getSpanStart(span), count.getSpanEnd(span)))
        val tips = VocalFeelJsonDataLoader.instance.fetchSuggestionsData().map { it.description }
        // The tip may be any of the stored suggestions, so only membership is checked.
        assertTrue(main.findViewById<TextView>(R.id.text_daily_tip_content).text.toString() in tips)

        shadowOf(main).clickMenuItem(R.id.action_instructions)
        // Each startedActivity call takes the start it reads off the queue, so the settings check
        // sees only the settings start.
        assertEquals(InstructionsActivity::class.java.name, startedActivity(main))
        shadowOf(main).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, startedActivity(main))
    }

    @Test
    fun instructionsShowTheirTextAndCloseFinishesThem() {
        val instructions = launch(InstructionsActivity::class.java)
        assertEquals(app.getString(R.string.instructions_text), instructions.findViewById<TextView>(R.id.text_instructions).text.toString())
        instructions.findViewById<View>(R.id.button_close).performClick()
        assertTrue(instructions.isFinishing)
    }

    @Test
    fun faqFromTheTutorialsMenuExpandsToItsAnswers() {
        val main = launchMain(R.id.navigation_tutorials)
        shadowOf(main).clickMenuItem(R.id.action_faq)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(FaqActivity::class.java.name, next.component!!.className)

        val faq = launch(FaqActivity::class.java, next)
        val faqs = VocalFeelJsonDataLoader.instance.fetchFaqData()
        val rows = rows(faq.window.decorView, R.id.recycler_view_faqs)
        assertEquals(faqs.map { it.faqtitle }, rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        val content = rows[1].findViewById<TextView>(R.id.content)
        // Rows start collapsed, and tapping the header shows the answer.
        assertEquals(View.GONE, content.visibility)
        rows[1].findViewById<View>(R.id.header).performClick()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(faqs[1].faqcontent, content.text.toString())

        // The expanded row, reused for another question, shows that one collapsed
        val list = faq.findViewById<RecyclerView>(R.id.recycler_view_faqs)
        (list.adapter as FaqsAdapter).bindViewHolder(list.getChildViewHolder(rows[1]) as FaqsAdapter.FaqsViewHolder, 0)
        // Rebinding the expanded holder to position 0 must reset both the text and the visibility,
        // since a reused view keeps its last state otherwise.
        assertEquals(faqs[0].faqcontent, content.text.toString())
        assertEquals(View.GONE, content.visibility)
    }

    @Test
    fun settingsChosenAreWhatTheAnalysisAndItsChartsUse() {
        val settings = launch(SettingsActivity::class.java)
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // Fails if the list does not offer the value, then sets it as a user's choice would, which
        // ListPreference also saves.
        fun choose(key: Int, value: String) {
            val preference = screen.findPreference<ListPreference>(app.getString(key))!!
            assertTrue(value in preference.entryValues)
            preference.value = value
        }
        // By the checks below, window "3" is blackman and weighting "1" is a_weighting.
        choose(R.string.key_window_function, "3")
        choose(R.string.key_weighting_function, "1")
        choose(R.string.key_spectrogram_max_frequency, "2000")
        choose(R.string.key_power_spectrum_max_frequency, "16000")
        choose(R.string.key_power_spectrum_spr_cutoff, "60")

        grantAll()
        // Main is launched after the choices were saved, so the analysis opened from it reads
        // them.
        val main = launchMain()
        main.findViewById<View>(R.id.button_start_session).performClick()
        idle()
        val analysis = currentFragment(main) as AnalysisFragment
        // The FFT helper is a field inside the view model, so it is reached by field names.
        val helper = analysis.field<Any>("analysisViewModel").field<Any>("vocalFeelFFTHelper")
        assertEquals(FFTWindowFunction.blackman, helper.field<Any>("windowFunction"))
        assertEquals(FFTWeightingFunction.a_weighting, helper.field<Any>("weightingFunction"))
        val root = analysis.requireView()
        // Each chart keeps its own maxFrequency, taken from its own setting.
        assertEquals(2000f, root.find<GartetraSpectrogramView>().field<Float>("maxFrequency"))
        assertEquals(16000f, root.find<GartetraPowerSpectrumView>().field<Float>("maxFrequency"))
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    // The search starts at the object's own class and moves up through each superclass; the first
    // class declaring the name wins, private fields included.
    var type: Class<*>? = javaClass
    while (type != null) {
        // The return inside runCatching leaves field itself because runCatching is inline; a
        // missing field's exception is swallowed and the search moves to the superclass.
        runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(this) as T }
        type = type.superclass
    }
    // Thrown with the name when no class in the chain declares the field.
    error(name)
}

/**
 * Reified form, so callers write root.find<GartetraSpectrogramView>() without passing a class.
 */
inline fun <reified T : View> View.find(): T = find(T::class.java)

fun <T : View> View.find(type: Class<T>): T {
    // The view itself is tried first, then its children depth-first in child order.
    if (type.isInstance(this)) return type.cast(this)!!
    // A child subtree with no match throws, which runCatching turns into a move to the next child,
    // so the first match in tree order is returned.
    if (this is android.view.ViewGroup) for (i in 0 until childCount) runCatching { return getChildAt(i).find(type) }
    // Reached when neither the view nor anything below it matches.
    error("no " + type.simpleName)
}
