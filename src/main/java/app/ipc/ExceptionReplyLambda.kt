/*
 * Builds a coroutine block that reports a failure to the remote binder with a one-way call.
 */
package app.ipc

import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal fun exceptionReplyLambda(
  cause: Exception,
  binder: IBinder,
  parcel: Parcel
): suspend CoroutineScope.() -> Boolean = {
  if (cause is CancellationException) {
    // A cancellation is sent as code 2 rather than as a written exception.
    binder.transact(2, parcel, null, IBinder.FLAG_ONEWAY)
  } else {
    // Rewind so the exception overwrites whatever was written into the parcel before the failure.
    parcel.setDataPosition(0)
    // Rewraps as IllegalArgumentException, a type Parcel.writeException can carry, keeping the
    // original message and stack trace.
    val e = IllegalArgumentException(cause.message)
    e.setStackTrace(cause.stackTrace)
    parcel.writeException(e)
    binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
  }
}
