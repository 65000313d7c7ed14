package com.gartetra.vocalfeel.ui.spectrogram

import android.graphics.Canvas
import android.util.Log

class GartetraPowerSpectrumThread(val view: GartetraPowerSpectrumView) : Thread() {
    companion object {
        private val LOG_TAG = GartetraPowerSpectrumThread::class.java.simpleName
    }

    /**
     * 1000 / 60 = 16.67 truncates to 16 ms, so frames are capped at about 62 per second.
     */
    private val MAX_FRAME_TIME = (1000.0 / 60.0).toInt()

    /**
     * Must be true before start(), or run() returns at once.
     */
    @Volatile var running = false

    override fun run() {
        while (running) {
            val startTime = System.nanoTime()
            var c: Canvas? = null
            try {
                c = view.holder.lockCanvas()
                if (c != null) {
                    // Other code that synchronizes on the holder cannot run while a frame is
                    // drawn.
                    synchronized(view.holder) {
                        view.drawChart(c)
                    }
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    view.holder.unlockCanvasAndPost(c)
                }
            }

            /*
             * Pause for the rest of the MAX_FRAME_TIME, if we need to.
             */
            val deltaTime = (System.nanoTime() - startTime) / 1000000

            // A frame that takes 16 ms or longer is followed by the next one with no sleep.
            if (deltaTime < MAX_FRAME_TIME) {
                try {
                    sleep((MAX_FRAME_TIME - deltaTime).toLong())
                } catch (ex: InterruptedException) {
                    // An interrupt is only logged, and the loop goes on while running is true.
                    Log.e(LOG_TAG, ex.message, ex)
                }

            }
        }
    }

}
