package app.ipc

import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun transactCoroutine(block: suspend (Parcel) -> Unit, binder: IBinder, resultRef: Ref.ObjectRef<() -> Unit>) {
  val parcel = Parcel.obtain()
  try {
    block(parcel)
    // Code 1 carries the result one-way, so this does not wait for a reply.
    binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
  } catch (e: DeadObjectException) {
    // The remote side is gone, so there is nobody to report to.
  } catch (e: Exception) {
    try {
      // NonCancellable lets the failure report still go out after cancellation.
      withContext(NonCancellable, exceptionReplyLambda(e, binder, parcel))
    } catch (ignored: Exception) {
      // Reporting the failure is best effort.
    }
  } finally {
    // Runs on every exit path, even after cancellation.
    withContext(NonCancellable, recycleAndRunLambda(parcel, resultRef))
  }
}
