/*
 * Returns a suspending lambda that awaits one batch load on the owner's client, passing every
 * argument through unchanged.
 */
package app.pipeline

import app.request.ConfigOptions
import app.request.RequestConfig
import kotlinx.coroutines.CoroutineScope

internal fun BatchLoadLambda(
    owner: ServiceContainer,
    keys: List<String>,
    slots: List<String>,
    flags: List<Boolean>,
    opts: ConfigOptions,
    reqCfg: RequestConfig,
    waitMs: Long
): suspend CoroutineScope.() -> Any? = {
    val client = ServiceContainer.client(owner)
    client.loadBatchAsync(keys, slots, flags, opts, reqCfg, waitMs).await()
}
