/*
 * Tests transactCoroutine and its binder helpers under Robolectric. The private transact helper
 * wraps every call and checks two things: that the result block ran, and that the request parcel
 * went back to the pool, which it detects by getting the same parcel from Parcel.obtain. send
 * pairs that helper with a coroutine suspended on a ContinuationReplyBinder, so each case can
 * watch what a success, a thrown exception or a cancellation delivers to the waiting side. The
 * last test drives JobBinder and JobDeathRecipient directly.
 */
package app.ipc

import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactCoroutineTest {
    /** Runs transactCoroutine to `binder`; checks its result block ran and its parcel went back to the pool. */
    private suspend fun transact(binder: IBinder, block: suspend (Parcel) -> Unit) {
        lateinit var sent: Parcel
        var ran = false
        // The Ref carries the result block; ran turning true proves transactCoroutine invoked it,
        // even in the case where the remote side failed.
        transactCoroutine({ sent = it; block(it) }, binder, Ref.ObjectRef<() -> Unit>().apply { element = { ran = true } })
        assertTrue(ran)
        val next = Parcel.obtain()
        // The check relies on the parcel pool handing back a recycled parcel, so getting the very
        // instance that was sent shows it was recycled.
        assertSame(sent, next)
        next.recycle()
    }

    /** Sends `block`'s parcel to a side waiting on a ContinuationReplyBinder; returns that side and its reply parcel. */
    private suspend fun CoroutineScope.send(block: suspend (Parcel) -> Unit): Pair<Deferred<Boolean>, Parcel> {
        val reply = Parcel.obtain()
        lateinit var binder: ContinuationReplyBinder
        // UNDISPATCHED runs the block at once up to its suspension point, so binder is assigned
        // before transact uses it.
        val waiter = async(start = CoroutineStart.UNDISPATCHED) {
            suspendCancellableCoroutine { binder = ContinuationReplyBinder(reply, it) }
        }
        transact(binder, block)
        return waiter to reply
    }

    @Test
    fun resultFailureAndCancellationReachTheWaitingSide() = runBlocking {
        val (done, reply) = send { it.writeString("hello"); it.writeInt(42) }
        assertTrue(done.await())
        assertEquals("hello", reply.readString())
        assertEquals(42, reply.readInt())

        val (failed, error) = send { it.writeInt(7); throw IllegalStateException("boom") }
        assertTrue(failed.await())
        // The exception thrown inside the block must reach the reply parcel, where readException
        // raises it as an IllegalArgumentException that keeps the original message.
        assertEquals("boom", assertThrows(IllegalArgumentException::class.java) { error.readException() }.message)

        val (cancelled, _) = send { throw CancellationException("stop") }
        cancelled.join()
        assertTrue(cancelled.isCancelled)
    }

    @Test
    fun deadRemoteStillRunsResultBlockAndRecycles() = runBlocking {
        transact(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        }) { it.writeInt(1) }
    }

    @Test
    fun jobBinderCancelsOnCode1AndDeathRecipientOnDeath() {
        val job = Job()
        val binder = JobBinder(job)
        assertTrue(binder.transact(5, Parcel.obtain(), null, 0))
        assertFalse(job.isCancelled)
        assertTrue(binder.transact(1, Parcel.obtain(), null, 0))
        assertTrue(job.isCancelled)

        val linked = Job()
        JobDeathRecipient(linked).binderDied()
        assertTrue(linked.isCancelled)
    }
}
