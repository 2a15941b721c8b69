/*
 * Builds a coroutine block that recycles the parcel, then runs the function held in blockRef at
 * that moment.
 */
package app.ipc

import android.os.Parcel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun recycleAndRunLambda(parcel: Parcel, blockRef: Ref.ObjectRef<() -> Unit>): suspend CoroutineScope.() -> Unit = {
  parcel.recycle()
  blockRef.element()
}
