/*
 * Lets a remote caller cancel a coroutine Job by sending code 1; other codes go to Binder, yet
 * every call reports true.
 */
package app.ipc

import android.os.Binder
import android.os.Parcel
import kotlinx.coroutines.Job

internal class JobBinder(val job: Job) : Binder() {
  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    if (code == 1) {
      job.cancel()
    } else {
      super.onTransact(code, data, reply, flags)
    }
    return true
  }
}
