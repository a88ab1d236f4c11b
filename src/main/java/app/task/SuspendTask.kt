/*
 * Chooses by variant which flow to collect: the store's state flow, its shared flow, or a
 * producer's output paired with the owner's pending item.
 */
package app.task

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** Runs one of the owner's collecting jobs, picked by [variant]. */
class SuspendTask(private val owner: TaskHost, val variant: Int) {

    suspend operator fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> {
                // TaskBlock receives the same variant number, 0 or 1, as the flow it handles.
                owner.store.stateFlow.collect(TaskBlock(owner, 0))
            }
            1 -> {
                owner.store.sharedFlow.collect(TaskBlock(owner, 1))
            }
            else -> {
                val head = Ref.ObjectRef<PendingItem?>()
                // Pending and producer are read under one lock, so both values come from the same
                // moment; head carries that pending item to the collector.
                val producer = synchronized(owner.lock) {
                    head.element = owner.pending
                    owner.producer
                }
                // Collect only when both a producer and a pending item are set
                if (producer != null && head.element != null) {
                    producer.output.collect(PendingCollector(4, head, owner))
                }
            }
        }
    }
}
