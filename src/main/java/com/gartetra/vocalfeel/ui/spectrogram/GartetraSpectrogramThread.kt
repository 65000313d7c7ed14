/*
 * Runs a drawing loop that locks the view's surface canvas, lets the view draw a frame, posts the
 * canvas and then sleeps to cap the frame rate. running must be true before start(), and clearing
 * it ends the loop after the current frame. pause and endPause use a lock and a condition to block
 * the loop at the top of its next iteration and to resume it.
 */
package com.gartetra.vocalfeel.ui.spectrogram

import android.graphics.Canvas
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class GartetraSpectrogramThread(val view: GartetraSpectrogramView) : Thread() {
    companion object {
        private val LOG_TAG = GartetraSpectrogramThread::class.java.simpleName
    }

    /**
     * 1000 / 60 truncates to 16 ms, so the cap is about 62 frames per second.
     */
    private val MAX_FRAME_TIME = (1000.0 / 60.0).toInt()

    @Volatile var running = false
    private var paused = false
    private val pauseLock = ReentrantLock()
    private val pauseCondition = pauseLock.newCondition()

    fun pause() {
        Log.d(LOG_TAG, "Pausing...")
        pauseLock.withLock {
            paused = true
        }

    }

    fun endPause() {
        Log.d(LOG_TAG, "Ending pause...")
        pauseLock.withLock {
            paused = false
            pauseCondition.signalAll()
        }
    }

    override fun run() {

        while (running) {
            pauseLock.withLock {
                // The loop checks paused again after each wake-up or interrupt. running is not
                // checked here, so a paused thread ends only after endPause.
                while (paused) {
                    try {
                        pauseCondition.await()
                    } catch (e: InterruptedException) {
                        Log.e(LOG_TAG, e.message, e)
                    }
                }
            }

            val startTime = System.nanoTime()

            var c: Canvas? = null

            try {
                c = view.holder.lockCanvas()
                if (c != null) {
                    synchronized(view.holder) {
                        view.drawChart(c)
                    }
                }
            } finally {
                /** do this in a `finally` so that if an exception is thrown
                 * during the above, we don't leave the Surface in an
                 * inconsistent state
                 */
                if (c != null) {
                    view.holder.unlockCanvasAndPost(c)
                }
            }

            /**
             * Pause for the rest of the MAX_FRAME_TIME, if we need to
             */
            val deltaTime = (System.nanoTime() - startTime) / 1000000
            // A frame that takes 5 ms is followed by an 11 ms sleep. A frame of 16 ms or more gets
            // no sleep.
            if (deltaTime < MAX_FRAME_TIME) {
                try {
                    sleep((MAX_FRAME_TIME - deltaTime).toLong())
                } catch (ex: InterruptedException) {
                    Log.e(LOG_TAG, ex.message, ex)
                }
            }
        }
    }
}
