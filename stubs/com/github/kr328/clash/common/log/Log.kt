// Stand-in for the proxy core's logger (not served by any registry): writes to android.util.Log.
package com.github.kr328.clash.common.log

object Log {
    private const val TAG = "ClashCore"

    fun d(message: String, throwable: Throwable? = null) {
        android.util.Log.d(TAG, message, throwable)
    }

    fun w(message: String, throwable: Throwable? = null) {
        android.util.Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        android.util.Log.e(TAG, message, throwable)
    }
}
