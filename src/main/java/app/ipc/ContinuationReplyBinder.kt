/*
 * Turns incoming Binder calls into a coroutine outcome: code 1 copies the sent data into
 * replyParcel and resumes with true, code 2 cancels the continuation, and other codes go to
 * Binder.
 */
package app.ipc

import android.os.Binder
import android.os.Parcel
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ContinuationReplyBinder(val replyParcel: Parcel, val continuation: CancellableContinuation<Boolean>) : Binder() {
  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    when (code) {
      1 -> {
        replyParcel.appendFrom(data, 0, data.dataAvail())
        // Rewind so whoever reads replyParcel starts at the copied bytes.
        replyParcel.setDataPosition(0)
        continuation.resume(true)
        return true
      }
      2 -> continuation.cancel()
      else -> return super.onTransact(code, data, reply, flags)
    }
    return true
  }
}
