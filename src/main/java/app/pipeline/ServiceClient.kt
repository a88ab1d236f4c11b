/*
 * The client that a ServiceContainer's caller hands in; the lambda builders call these members.
 */
package app.pipeline

import app.request.ConfigOptions
import app.request.RequestConfig
import kotlinx.coroutines.Deferred

interface ServiceClient {
    suspend fun start(): Any?

    fun startAsync(): Deferred<Any?>

    fun loadAsync(): Deferred<Any?>

    fun loadPageAsync(index: Int): Deferred<Any?>

    fun loadBatchAsync(
        keys: List<String>,
        slots: List<String>,
        flags: List<Boolean>,
        opts: ConfigOptions,
        reqCfg: RequestConfig,
        waitMs: Long
    ): Deferred<Any?>
}
