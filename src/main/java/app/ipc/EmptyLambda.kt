/*
 * Provides two shared no-argument function objects that return Unit; kind only tells the two
 * instances apart, since both branches return Unit.
 */
package app.ipc

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class EmptyLambda(arity: Int, val kind: Int) : Lambda<Any?>(arity), Function0<Any?> {
  override fun invoke(): Any? = when (kind) {
    0 -> Unit
    else -> Unit
  }

  companion object {
    @JvmField
    val EMPTY_PRIMARY = EmptyLambda(0, 0)
    @JvmField
    val EMPTY_SECONDARY = EmptyLambda(0, 1)
  }
}
