package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The collector types other than 2 (the view model's connection handling, covered by NetworkGameTest). */
class ConnectionSyncJobTest {
    private class Recorder : k10 {
        val seen = ArrayList<Any?>()
        var context: String? = null

        override suspend fun m(value: Any?) {
            seen.add(value)
            context = currentCoroutineContext()[CoroutineName]?.name
        }
    }

    @Test
    fun type0ComputesTheStoredFunctionOnlyWhenEnabled() = runBlocking {
        val result = uo0()
        var calls = 0
        val function = uo0({ a: Any?, b: Any? -> calls++; a == b })
        val job = ConnectionSyncJob(result, rm1(uo0(7), uo0(7)), function, 0)
        job.m(true)
        assertEquals(true, result.value)
        job.m(false)
        assertEquals(false, result.value)
        assertEquals(1, calls)
    }

    @Test
    fun type1DropsValuesUntilThePredicateFirstFails() = runBlocking {
        val downstream = Recorder()
        val predicate: suspend (Any?) -> Boolean = { (it as Int) < 2 }
        flowOf(1, 2, 3, 1).collect(ConnectionSyncJob(e31(), downstream, predicate, 1))
        assertEquals(listOf(2, 3, 1), downstream.seen)
    }

    @Test
    fun type3NotifiesOnlyWhenAnActiveConnectionIsLost() = runBlocking {
        val events = ArrayList<String>()
        val sink = object : EventSink {
            override fun reset() { events.add("reset") }
            override fun submit(task: HandlerTask) { events.add("submit ${task.id}"); task.run() }
        }
        val job = ConnectionSyncJob(e31(), this, sink) { events.add("handled") }
        job.m(ConnectionState.DISCONNECTED)
        job.m(ConnectionState.CONNECTED)
        job.m(ConnectionState.CONNECTING)
        assertTrue(events.isEmpty())
        job.m(ConnectionState.FAILED)
        assertEquals(listOf("reset", "submit 4", "handled"), events)
        assertFalse((job.first as e31).f)
    }

    @Test
    fun type4ActsOnlyOnAListOfMoreThanOne() = runBlocking {
        val flag = uo0(false)
        val items = uo0(listOf(1))
        val seen = ArrayList<Any?>()
        val job = ConnectionSyncJob(items, flag, rw0 { seen.add(it) })
        job.m(nd("one"))
        assertEquals(false, flag.value)
        items.value = listOf(1, 2)
        job.m(nd("two"))
        assertEquals(true, flag.value)
        assertEquals(listOf("two"), seen)
    }

    @Test
    fun type5EmitsInTheGivenContext() = runBlocking {
        val downstream = Recorder()
        ConnectionSyncJob(downstream, CoroutineName("collector")).m("value")
        assertEquals(listOf("value"), downstream.seen)
        assertEquals("collector", downstream.context)
    }
}
