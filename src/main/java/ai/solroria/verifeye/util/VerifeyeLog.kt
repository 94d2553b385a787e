/*
 * Writes the SDK's log lines to android.util.Log under one tag.
 */
package ai.solroria.verifeye.util

import android.util.Log

internal object VerifeyeLog {
    private const val TAG = "Verifeye"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
