/*
 * Builds a coroutine block that runs whatever function blockRef holds when invoked.
 */
package app.ipc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun runBlockLambda(blockRef: Ref.ObjectRef<() -> Unit>): suspend CoroutineScope.() -> Unit = {
  blockRef.element()
}
