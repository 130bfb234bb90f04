/*
 * Tests each behaviour of ConnectionSyncJob that the view model does not cover, calling emit
 * directly or using the job as a flow collector. The constructor overload, or the trailing type
 * number, picks the behaviour. Recorder stands in for a downstream collector and records every
 * value along with the coroutine name in effect when it was emitted, and the type 3 test uses an
 * EventSink that logs and runs each submitted task in place.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The collector types other than 2 (the view model's connection handling, covered by NetworkGameTest). */
class ConnectionSyncJobTest {
    /**
     * Records each value, plus the name of the coroutine that emitted it, for the type 1 and type
     * 5 tests.
     */
    private class Recorder : FlowCollector<Any?> {
        val seen = ArrayList<Any?>()
        var context: String? = null

        override suspend fun emit(value: Any?) {
            seen.add(value)
            context = currentCoroutineContext()[CoroutineName]?.name
        }
    }

    @Test
    fun type0ComputesTheStoredFunctionOnlyWhenEnabled() = runBlocking {
        val result = MutableValue()
        var calls = 0
        val function = MutableValue({ a: Any?, b: Any? -> calls++; a == b })
        // Both states hold 7, so the stored function compares equal values.
        val job = ConnectionSyncJob(result, StatePair(MutableValue(7), MutableValue(7)), function, 0)
        job.emit(true)
        assertEquals(true, result.value)
        // A false emit sets the result to false without calling the function, as the call count of
        // 1 shows.
        job.emit(false)
        assertEquals(false, result.value)
        assertEquals(1, calls)
    }

    @Test
    fun type1DropsValuesUntilThePredicateFirstFails() = runBlocking {
        val downstream = Recorder()
        val predicate: suspend (Any?) -> Boolean = { (it as Int) < 2 }
        // 1 is dropped because 1 < 2; 2 fails the predicate, and from then on everything passes,
        // including the later 1.
        flowOf(1, 2, 3, 1).collect(ConnectionSyncJob(FlagRef(), downstream, predicate, 1))
        assertEquals(listOf(2, 3, 1), downstream.seen)
    }

    @Test
    fun type3NotifiesOnlyWhenAnActiveConnectionIsLost() = runBlocking {
        val events = ArrayList<String>()
        val sink = object : EventSink {
            override fun reset() { events.add("reset") }
            // Runs the task in place so that its handler's effect shows up in the event log.
            override fun submit(task: HandlerTask) { events.add("submit ${task.id}"); task.run() }
        }
        val job = ConnectionSyncJob(FlagRef(), this, sink) { events.add("handled") }
        job.emit(ConnectionState.DISCONNECTED)
        job.emit(ConnectionState.CONNECTED)
        job.emit(ConnectionState.CONNECTING)
        // A disconnect before any connection, a connect and a reconnect attempt produce no event.
        assertTrue(events.isEmpty())
        job.emit(ConnectionState.FAILED)
        // A failure after the connection resets the sink and submits task 4, which runs the
        // handler.
        assertEquals(listOf("reset", "submit 4", "handled"), events)
        // The shared flag is cleared once the loss has been handled.
        assertFalse((job.first as FlagRef).value)
    }

    @Test
    fun type4ActsOnlyOnAListOfMoreThanOne() = runBlocking {
        val flag = MutableValue(false)
        val items = MutableValue(listOf(1))
        val seen = ArrayList<Any?>()
        val job = ConnectionSyncJob(items, flag, ValueListener { seen.add(it) })
        // A list of one item leaves the flag unchanged and the listener uncalled.
        job.emit(ValueEvent("one"))
        assertEquals(false, flag.value)
        items.value = listOf(1, 2)
        job.emit(ValueEvent("two"))
        assertEquals(true, flag.value)
        // The listener receives the event's value, not the event.
        assertEquals(listOf("two"), seen)
    }

    @Test
    fun type5EmitsInTheGivenContext() = runBlocking {
        val downstream = Recorder()
        // runBlocking has no CoroutineName, so the name the recorder sees must come from the given
        // context.
        ConnectionSyncJob(downstream, CoroutineName("collector")).emit("value")
        assertEquals(listOf("value"), downstream.seen)
        assertEquals("collector", downstream.context)
    }
}
