/*
 * Base for the Robolectric tests. Before each test it points the emulated microphone at a shared
 * Tone and clears BillingRepository's static instance. After each test it closes, newest first,
 * every activity opened through launch. Subclasses open screens with launch or launchMain, reach
 * views through currentFragment and rows, and run the main looper with idle, or with waitFor when
 * work happens on other threads. storeSession and deliverProPurchase put a recording and a
 * purchase in place the way recording and the store would.
 */
package com.gartetra.vocalfeel

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.gartetra.vocalfeel.billing.BillingRepository
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.corelogic.VocalFeelRecordingThread
import com.gartetra.vocalfeel.models.VocalFeelSession
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.util.Date
import kotlin.math.PI
import kotlin.math.sin

/** Runs the app under Robolectric: the microphone plays [tone], screens are closed after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication() as VocalFeelApplication
    protected val tone = Tone()
    /**
     * Every controller made by launch, in launch order, so closeScreens can take each one down.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /** The microphone: a sine of frequency Hz and amplitude (0..1 of full scale), paced like audio. */
    class Tone : ShadowAudioRecord.AudioRecordSource {
        @Volatile var frequency = 1000.0
        @Volatile var amplitude = 0.0
        // Sample counter that carries on across reads, so consecutive buffers join without a phase
        // jump.
        private var n = 0L
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(5)
            // Each sample is amplitude × 32767 × sin(2π·f·n/44100), so the tone assumes a 44100 Hz
            // rate; amplitude 0.5 peaks at 16383, and the default amplitude 0 gives silence.
            for (i in 0 until size) audioData[offset + i] = (amplitude * 32767 * sin(2 * PI * frequency * n++ / 44100)).toInt().toShort()
            return size
        }
    }

    @Before
    fun setUpHost() {
        ShadowAudioRecord.setSource(tone)
        // Reflection sets the static instance field to null, so whatever the repository held in an
        // earlier test is not seen by this one.
        BillingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeScreens() {
        // Reversed so the newest screen closes first; runCatching keeps one failing teardown, such
        // as an activity already destroyed, from skipping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Runs what the teardown posted to the main looper before the next test starts.
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's threads work and the main looper run until [done]. */
    protected fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // done is checked right after the looper ran, so a condition that is already true
            // returns without sleeping.
            if (done()) return
            // Throws IllegalStateException once timeoutMs has passed; the check comes after done,
            // so a condition met at the deadline still passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            // A real sleep gives background threads time, since idle only runs the main looper.
            Thread.sleep(20)
        }
    }

    protected fun <T : Activity> launch(type: Class<T>, intent: android.content.Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent)
        // Registered before setup, so a screen whose setup throws is still closed after the test.
        controllers.add(controller)
        controller.setup().visible()
        idle()
        return controller.get()
    }

    protected fun launchMain(tab: Int = R.id.navigation_analysis): MainActivity {
        val main = launch(MainActivity::class.java)
        // Setting selectedItemId switches tabs as a tap would; idle lets the navigation finish.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
        idle()
        return main
    }

    protected fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    protected fun navHost(main: Activity) =
        (main as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    /**
     * The fragment the navigation host currently shows; !! throws if the host has none.
     */
    protected fun currentFragment(main: Activity): Fragment = navHost(main).childFragmentManager.primaryNavigationFragment!!

    protected fun rows(parent: View, id: Int): List<View> {
        val list = parent.findViewById<RecyclerView>(id)
        // A RecyclerView adds child rows only once measured and laid out; at 1080 px wide and at
        // most 4000 px high, only rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * nextStartedActivity removes the intent it returns, so two calls in a row read two different
     * starts; the result is null when nothing was started.
     */
    protected fun startedActivity(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /** A stored session whose recording is a WAV of the tone, lasting ms. */
    protected fun storeSession(date: Date, note: String?, ms: Int = 500, frequency: Double = 1000.0): VocalFeelSession {
        val file: File = Storage(app).getNewFile()
        // For ms = 500 this gives 22050 mono 16-bit samples, which is 44100 bytes of data after
        // the header.
        val samples = 44100 * ms / 1000
        file.outputStream().use { out ->
            out.write(VocalFeelRecordingThread.wavHeader(samples * 2L, 44100))
            val data = ByteArray(samples * 2)
            for (i in 0 until samples) {
                val s = (0.5 * 32767 * sin(2 * PI * frequency * i / 44100)).toInt()
                // Little-endian 16-bit PCM: the low byte first, then the high byte.
                data[2 * i] = s.toByte(); data[2 * i + 1] = (s shr 8).toByte()
            }
            out.write(data)
        }
        return VocalFeelSession(date, note, file.name, ms.toLong()).also { VocalFeelJsonDataLoader.instance.addNewSession(it) }
    }

    /** Only a test delivers a purchase: PRO_YEARLY, bought, as the store's listener would. */
    protected fun deliverProPurchase() {
        val json = """{"orderId":"GPA.1","packageName":"${app.packageName}","productId":"${BillingRepository.VocalFeelProductsSku.PRO_YEARLY}",""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"token","acknowledged":true}"""
        // Calls the purchase listener directly with an OK result, without any billing connection.
        BillingRepository.getInstance(app).onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase(json, "signature")))
        // Lets main-thread work posted in response to the purchase run before the test goes on.
        idle()
    }
}
