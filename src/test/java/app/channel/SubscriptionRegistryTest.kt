/*
 * Checks which queued actions a SubscriptionRegistry built on a runBlocking scope actually runs.
 * Each test subscribes actions under numeric ids and request types, may unsubscribe or clear, then
 * closes the registry's queue through the ran helper, which returns the labels the actions
 * appended in run order. Together the tests pin down replacing, dropping and failure handling.
 */
package app.channel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SubscriptionRegistryTest {
    // Closing the queue lets the loop run what is queued and end, so runBlocking returns after it.
    private fun ran(calls: suspend SubscriptionRegistry.(MutableList<String>) -> Unit): List<String> {
        val ran = mutableListOf<String>()
        runBlocking {
            // The runBlocking scope is handed to the registry, so runBlocking waits for the
            // registry's loop before returning.
            val registry = SubscriptionRegistry(this)
            registry.calls(ran)
            registry.queue.close()
        }
        return ran
    }

    @Test
    fun newestActionOfKeyRunsOnce() {
        // "new" is expected ahead of "other", so the replacing action runs at key 1's place in the
        // order, not after key 2.
        assertEquals(listOf("new", "other"), ran { ran ->
            subscribe(1, RequestType.Progress) { ran += "old" }
            subscribe(1, RequestType.Progress) { ran += "new" }
            subscribe(2, RequestType.Progress) { ran += "other" }
        })
    }

    @Test
    fun finishRunsInPlaceOfProgress() {
        assertEquals(listOf("finish"), ran { ran ->
            subscribe(1, RequestType.Progress) { ran += "progress" }
            subscribe(1, RequestType.ProgressFinish) { ran += "finish" }
        })
    }

    @Test
    fun unsubscribeDropsActionsOfId() {
        assertEquals(listOf("2"), ran { ran ->
            subscribe(1, RequestType.Progress) { ran += "1" }
            // Both types under id 1 are expected to be dropped by one unsubscribe.
            subscribe(1, RequestType.ProgressFinish) { ran += "1 finish" }
            subscribe(2, RequestType.Progress) { ran += "2" }
            unsubscribe(1)
        })
    }

    @Test
    fun keySubscribedAgainAfterUnsubscribeRunsOnce() {
        // The key is queued twice; only the first copy finds the action.
        assertEquals(listOf("new"), ran { ran ->
            subscribe(1, RequestType.Progress) { ran += "old" }
            unsubscribe(1)
            subscribe(1, RequestType.Progress) { ran += "new" }
        })
    }

    @Test
    fun clearDropsEveryAction() {
        assertEquals(listOf("after"), ran { ran ->
            subscribe(1, RequestType.Progress) { ran += "1" }
            subscribe(2, RequestType.ProgressFinish) { ran += "2" }
            clear()
            // The registry stays usable after clear: id 3 still runs.
            subscribe(3, RequestType.Progress) { ran += "after" }
        })
    }

    @Test
    fun failingActionDoesNotStopLoop() {
        assertEquals(listOf("next"), ran { ran ->
            subscribe(1, RequestType.Progress) { throw IllegalStateException("fails") }
            subscribe(2, RequestType.Progress) { ran += "next" }
        })
    }
}
