package app.task

import kotlinx.coroutines.flow.FlowCollector

/** Variant 0 keeps each state as the owner's latest state; variant 1 hands each event to the owner. */
class TaskBlock(private val owner: TaskHost, val variant: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (variant == 0) {
            owner.latestState = value
        } else {
            owner.onEvent(value)
        }
    }
}
