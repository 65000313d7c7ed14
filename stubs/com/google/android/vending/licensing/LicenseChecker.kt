/*
 * Stand-in for the licensing library's checker. No licence server can be reached from here, so
 * every check is refused.
 */
package com.google.android.vending.licensing

import android.content.Context

interface LicenseCheckerCallback {
    fun dontAllow(reason: Int)
}

class LicenseChecker(context: Context, publicKey: String, salt: ByteArray) {
    fun checkAccess(callback: LicenseCheckerCallback) = callback.dontAllow(NOT_LICENSED)

    companion object {
        const val NOT_LICENSED = 0x0231
    }
}
