package app.task

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Completes the pending item in head with each output, and clears main.pending under main.lock if
 * it is still that item.
 */
class PendingCollector(
    val label: Int,
    private val head: Ref.ObjectRef<PendingItem?>,
    private val main: TaskHost
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val item = head.element ?: return
        item.result.complete(value)
        synchronized(main.lock) {
            if (main.pending === item) {
                main.pending = null
            }
        }
    }
}
