package app.channel

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

class ChannelDispatchLoop(private val owner: SubscriptionRegistry) {
    /**
     * Takes keys from the queue of the owner and runs the action that is
     * pending for each of them, pausing after every run.
     */
    suspend operator fun invoke() {
        // hasNext suspends until a key arrives, so the loop ends only when the queue is closed.
        val channelIterator = owner.queue.iterator()

        while(true) {
            if (!channelIterator.hasNext()) {
                break
            }

            val key = channelIterator.next()
            val id = key.first
            val type = key.second

            try {
                val subscriber = owner.lock.withLock {
                    var subscriber = owner.pending.remove(Pair(id, type))

                    if (subscriber != null && type == RequestType.Progress) {
                        // Run a pending finish action for the same id instead of the progress action.
                        subscriber =  owner.pending.remove(Pair(id, RequestType.ProgressFinish)) ?: subscriber
                    }

                    subscriber
                } ?: continue
                // Runs outside the lock, since an action calling subscribe would otherwise wait
                // forever on the non-reentrant Mutex.
                subscriber()
            } catch (e: Exception) {
                // A failing action does not stop the loop.
            }
            delay(1)
        }
    }
}
