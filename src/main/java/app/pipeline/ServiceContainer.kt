/*
 * Holds the client that its caller hands in and runs the lambda builders in its coroutine scope;
 * each call returns the client's result, or throws the client's exception.
 */
package app.pipeline

import app.request.ConfigOptions
import app.request.RequestConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class ServiceContainer(private val client: ServiceClient, private val scope: CoroutineScope) {

    /** Mode 0 starts, 1 starts asynchronously, any other mode loads. */
    suspend fun start(mode: Int): Any? = withContext(scope.coroutineContext, ServiceStartLambda(this, mode))

    suspend fun loadPage(index: Int): Any? = withContext(scope.coroutineContext, PageLoadLambda(this, index))

    suspend fun loadBatch(
        keys: List<String>,
        slots: List<String>,
        flags: List<Boolean>,
        opts: ConfigOptions,
        reqCfg: RequestConfig,
        waitMs: Long
    ): Any? = withContext(scope.coroutineContext, BatchLoadLambda(this, keys, slots, flags, opts, reqCfg, waitMs))

    companion object {
        fun client(owner: ServiceContainer): ServiceClient = owner.client
    }
}
