/*
 * Stateless helpers for locale-aware date formatting and parsing, short timestamp text, a
 * fixed-length vibration that picks its API by Android version, and a running average. The format
 * and parse methods share one pattern and the device's first locale.
 */
package com.gartetra.vocalfeel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    // Vibration duration in milliseconds
    private const val VIBRATION_MILLIS: Long = 250

    @SuppressLint("SimpleDateFormat")
    fun format(date: Date, context: Context): String {
        val formatter: SimpleDateFormat =
            SimpleDateFormat("EEEE dd MMM yyyy", Utils.getCurrentLocale(context))
        // capitalize() uppercases only the first character, so a weekday that the locale writes in
        // lower case starts with a capital letter.
        return formatter.format(date).capitalize()
    }

    @SuppressLint("SimpleDateFormat")
    fun parse(date: String, context: Context): Date? {
        val formatter: SimpleDateFormat =
            SimpleDateFormat("EEEE dd MMM yyyy", Utils.getCurrentLocale(context))
        // SimpleDateFormat.parse throws ParseException when the text does not match the pattern.
        return formatter.parse(date)
    }

    @SuppressLint("SimpleDateFormat")
    fun formatTimestamp(timestamp: Timestamp, context: Context): String {
        val formatter: SimpleDateFormat =
            SimpleDateFormat("mm:ss:SS", Utils.getCurrentLocale(context))
        return formatter.format(timestamp)
    }

    fun getCurrentLocale(context: Context): Locale {
        // On API 24 and later, locales[0] is the user's top-priority locale. Older versions expose
        // only the single locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }
    }

    fun vibrate(context: Context) {
        val vibrator: Vibrator? =
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // VibrationEffect exists only from API 26. Older versions use the millisecond
            // overload. If the service lookup returns null, !! throws.
            vibrator!!.vibrate(
                VibrationEffect.createOneShot(
                    Utils.VIBRATION_MILLIS,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator!!.vibrate(Utils.VIBRATION_MILLIS)
        }
    }

    fun averageOverTime(
            currentValue: Float,
            previousValue: Float,
            windowSize: Int
    ): Float {
        // The previous average is weighted windowSize-1 times against the new value. For example,
        // current 10, previous 4 and window 3 give (10+4*2)/3 = 6. A window of 1 returns
        // currentValue.
        return (currentValue + (previousValue * (windowSize - 1))) / windowSize
    }

}
