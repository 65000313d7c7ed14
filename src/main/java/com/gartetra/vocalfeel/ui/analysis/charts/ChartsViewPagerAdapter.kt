/*
 * Supplies the two pages of a swipeable chart pager. Position 0 builds a spectrogram fragment and
 * position 1 a power spectrum fragment. Tab titles come from string resources through the held
 * context.
 */
package com.gartetra.vocalfeel.ui.analysis.charts

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.gartetra.vocalfeel.R

/**
 * Only the fragment on the visible page reaches the resumed state; the other pages stay started.
 */
class ChartsViewPagerAdapter(fragmentManager: FragmentManager, val context: Context) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
	private val pages = 2

	override fun getItem(position: Int): Fragment {
		return when (position) {
			0 -> SpectrogramFragment()
			1 -> PowerSpectrumFragment()
			else -> SpectrogramFragment()
		}
	}

	override fun getCount(): Int = pages

	override fun getPageTitle(position: Int): CharSequence? {
		return when (position) {
			0 -> context.getString(R.string.tab_title_spectrogram)
			1 -> context.getString(R.string.tab_title_power_spectrum)
			else -> null
		}
	}
}
