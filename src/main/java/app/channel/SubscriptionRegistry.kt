package app.channel

import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SubscriptionRegistry(scope: CoroutineScope) {
    /**
     * Unlimited capacity, so send inside the lock never suspends waiting for the loop.
     */
    val queue = Channel<Pair<Int, RequestType>>(Channel.UNLIMITED)
    val pending = HashMap<Pair<Int, RequestType>, () -> Unit>()
    val lock = Mutex()

    init {
        scope.launch { ChannelDispatchLoop(this@SubscriptionRegistry)() }
    }

    suspend fun subscribe(id: Int, type: RequestType, action: () -> Unit) {
        lock.withLock {
            // Replace any pending action for this key.
            // The key is only queued when no action was pending,
            // so only the most recent action for a key is run,
            // and it is run once.
            val key = Pair(id, type)

            if (pending.put(key, action) != null) {
                return@withLock
            }

            queue.send(key)
        }
    }

    suspend fun unsubscribe(id: Int) {
        // Queued keys stay in the queue and the loop skips them. A later subscribe for the same
        // key queues it again; the older copy then runs the action and the newer one finds
        // nothing.
        lock.withLock {
            // Drop all pending actions of the given id.
            RequestType.values().forEach { type ->
                pending.remove(Pair(id, type))
            }
        }
    }

    suspend fun clear() {
        // Queued keys are left in place; the loop skips them.
        lock.withLock {
            pending.clear()
        }
    }
}
