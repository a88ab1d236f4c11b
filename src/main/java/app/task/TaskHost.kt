/*
 * Holds a store, a producer and the pending item, and starts the three collecting jobs of
 * SuspendTask in the scope that it is given.
 */
package app.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The state and the events that the host collects. */
class TaskStore(val stateFlow: StateFlow<Any?>, val sharedFlow: SharedFlow<Any?>)

/** Makes the output that completes the pending item. */
class Producer(val output: Flow<Any?>)

/** An item waiting for the producer's output. */
class PendingItem {
    val result = CompletableDeferred<Any?>()
}

class TaskHost(val store: TaskStore, val producer: Producer?, val onEvent: (Any?) -> Unit) {
    val lock = Any()
    var pending: PendingItem? = null

    /** The latest value of the store's state flow. */
    @Volatile
    var latestState: Any? = null

    fun start(scope: CoroutineScope): List<Job> =
        (0..2).map { variant -> scope.launch { SuspendTask(this@TaskHost, variant)(this) } }
}
