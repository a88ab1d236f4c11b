/*
 * Wraps one client start or load call in a suspending lambda, looking up the owner's client each
 * time it runs.
 */
package app.pipeline

import kotlinx.coroutines.CoroutineScope

// Builds the coroutine body run on the owner's client; mode picks the call to make.
internal fun ServiceStartLambda(owner: ServiceContainer, mode: Int): suspend CoroutineScope.() -> Any? = {
    val client = ServiceContainer.client(owner)
    when (mode) {
        0 -> client.start()
        1 -> client.startAsync().await()
        else -> client.loadAsync().await()
    }
}
