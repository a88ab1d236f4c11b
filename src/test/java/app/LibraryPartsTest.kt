/*
 * Checks that ServiceContainer forwards start modes, page loads and batch loads to a
 * ServiceClient. It also checks that TaskHost carries a TaskStore's state and events to a listener
 * and completes a PendingItem from a Producer. The client object below returns fixed strings,
 * fails page loads for negative indexes and records every batch argument in batchArguments. All
 * coroutines share one scope on Dispatchers.Default with a SupervisorJob, so one failing child
 * does not cancel the others.
 */
package app

import app.pipeline.ServiceClient
import app.pipeline.ServiceContainer
import app.request.ConfigOptions
import app.request.RequestConfig
import app.task.PendingItem
import app.task.Producer
import app.task.TaskHost
import app.task.TaskStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the other tests: coroutines look up android.os.Build, which only its sandbox can load.
@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Empty until loadBatchAsync runs; loadBatchPassesEveryArgumentThrough reads it back to
     * compare all six arguments.
     */
    private var batchArguments: List<Any?> = emptyList()

    private val client = object : ServiceClient {
        override suspend fun start(): Any? = "started"
        override fun startAsync(): Deferred<Any?> = CompletableDeferred("started async")
        override fun loadAsync(): Deferred<Any?> = CompletableDeferred("loaded")
        // A negative index returns an already failed Deferred, so awaiting it rethrows, for
        // example IllegalArgumentException("page -1") for index -1.
        override fun loadPageAsync(index: Int): Deferred<Any?> =
            if (index < 0) CompletableDeferred<Any?>().apply { completeExceptionally(IllegalArgumentException("page $index")) }
            else CompletableDeferred("page $index")
        override fun loadBatchAsync(
            keys: List<String>, slots: List<String>, flags: List<Boolean>, opts: ConfigOptions, reqCfg: RequestConfig, waitMs: Long
        ): Deferred<Any?> {
            batchArguments = listOf(keys, slots, flags, opts, reqCfg, waitMs)
            return CompletableDeferred("batch")
        }
    }

    @Test
    fun eachStartModeReturnsItsClientCall() = runBlocking {
        val container = ServiceContainer(client, scope)
        // Modes 0, 1 and 2 are expected to give the results of start, startAsync and loadAsync, in
        // that order.
        assertEquals(listOf("started", "started async", "loaded"), (0..2).map { container.start(it) })
    }

    @Test
    fun loadPageReturnsThePageOrTheClientsException() = runBlocking {
        val container = ServiceContainer(client, scope)
        assertEquals("page 3", container.loadPage(3))
        val failure = runCatching { container.loadPage(-1) }.exceptionOrNull()
        assertEquals(IllegalArgumentException::class, failure!!::class)
        assertEquals("page -1", failure.message)
        // A later page still loads after a failed one, so a client exception is expected to reach
        // only the call that caused it.
        assertEquals("page 4", container.loadPage(4))
    }

    @Test
    fun loadBatchPassesEveryArgumentThrough() = runBlocking {
        val opts = ConfigOptions()
        val reqCfg = RequestConfig()
        assertEquals("batch", ServiceContainer(client, scope).loadBatch(listOf("k"), listOf("s"), listOf(true), opts, reqCfg, 250L))
        assertEquals(listOf(listOf("k"), listOf("s"), listOf(true), opts, reqCfg, 250L), batchArguments)
    }

    @Test
    fun statesAndEventsReachTheHost() = runBlocking {
        val state = MutableStateFlow<Any?>("first")
        // A replay of 3 keeps all three events, so the host still receives them if its collector
        // subscribes after the emits.
        val events = MutableSharedFlow<Any?>(replay = 3)
        val received = mutableListOf<Any?>()
        val host = TaskHost(TaskStore(state, events), null) { synchronized(received) { received.add(it) } }
        val jobs = host.start(scope)
        events.emit("a"); events.emit("b"); events.emit("c")
        state.value = "second"
        // Collection runs on Default threads, so the test yields until the newest state and three
        // events have arrived, and fails after 5 seconds.
        withTimeout(5_000) {
            // The listener adds to received from another thread, so every read of its size is
            // synchronized on it as well.
            while (host.latestState != "second" || synchronized(received) { received.size } < 3) yield()
        }
        assertEquals(listOf("a", "b", "c"), received)
        // The collector jobs are cancelled and joined so that none of them keeps running after the
        // test.
        jobs.forEach { it.cancelAndJoin() }
    }

    @Test
    fun producerOutputCompletesThePendingItemOnlyWhenBothAreSet() = runBlocking {
        val store = TaskStore(MutableStateFlow(null), MutableSharedFlow())
        val host = TaskHost(store, Producer(flow { emit("done") })) {}
        val item = PendingItem()
        host.pending = item
        // Joining the last job that start returns waits for the producer's output; the item is
        // then expected to hold "done" and pending to be cleared.
        host.start(scope).last().join()
        assertEquals("done", item.result.await())
        assertNull(host.pending)

        val waiting = PendingItem()
        // With no producer, the pending item is expected to stay in place and its result never to
        // complete.
        val noProducer = TaskHost(store, null) {}.apply { pending = waiting }
        noProducer.start(scope).last().join()
        assertFalse(waiting.result.isCompleted)
        assertSame(waiting, noProducer.pending)
        var collected = false
        // With a producer but no pending item, the flow is expected never to be collected, so
        // collected stays false.
        TaskHost(store, Producer(flow { collected = true; emit(1) })) {}.start(scope).last().join()
        assertFalse(collected)
    }
}
