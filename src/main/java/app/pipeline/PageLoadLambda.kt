/*
 * Returns a suspending lambda that awaits the owner's client loading the page at index.
 */
package app.pipeline

import kotlinx.coroutines.CoroutineScope

internal fun PageLoadLambda(owner: ServiceContainer, index: Int): suspend CoroutineScope.() -> Any? = {
    val client = ServiceContainer.client(owner)
    client.loadPageAsync(index).await()
}
