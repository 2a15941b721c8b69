/*
 * Cancels the Job when the linked remote binder's process dies.
 */
package app.ipc

import android.os.IBinder
import kotlinx.coroutines.Job

internal class JobDeathRecipient(val job: Job) : IBinder.DeathRecipient {
  override fun binderDied() {
    job.cancel()
  }
}
