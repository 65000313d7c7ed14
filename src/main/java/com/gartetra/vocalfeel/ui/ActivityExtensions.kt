/*
 * Shows or hides a dialog under the tag "loading_dialog". Showing removes any dialog already under
 * that tag in the same transaction and adds the new one to the back stack; hiding dismisses the
 * tagged fragment if it is a DialogFragment.
 */
package com.gartetra.vocalfeel.ui

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.loading(loading: Boolean, dialog: DialogFragment?, arguments: Bundle? = null) {
    if (loading) {
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("loading_dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        dialog?.arguments = arguments
        dialog?.show(ft, "loading_dialog")
    }
    else {
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("loading_dialog")
        if (prev != null) {
            (prev as? DialogFragment)?.dismiss()
            ft.remove(prev)
        }
    }
}
