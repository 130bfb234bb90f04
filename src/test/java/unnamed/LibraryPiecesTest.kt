/*
 * Unit tests that build each helper directly, drive it by hand and check its state afterwards.
 * They cover a task that holds a mutex's lock only while its block runs, a press scope that
 * reports whether a release or a cancel ended the wait, an eased step that moves a target over
 * time, atomic flag bits, and a physics body that is drawn through a context. Coroutine tests run
 * inside runBlocking and use yield so that a waiting coroutine suspends before the test signals
 * it.
 */
package unnamed

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryPiecesTest {
    @Test
    fun mutateTaskHoldsTheLockWhileItsBlockRunsAndClearsItsMutatorEvenWhenTheBlockThrows() = runBlocking {
        val owner = MutatorMutex()
        // The block checks from inside that the lock is held and a mutator is recorded while it
        // runs, then returns the value that invokeSuspend passes back.
        val ok = MutateTask(MutatePriority.Default, owner, { assertTrue(owner.mutex.isLocked); assertTrue(owner.currentMutator.get() != null); "done" }, MutateScope())
        assertEquals("done", ok.invokeSuspend(this))
        assertNull(owner.currentMutator.get())
        assertFalse(owner.mutex.isLocked)
        // A throwing block must still release the lock and clear the mutator, or later tasks on
        // the same owner would stay locked out.
        val failing = MutateTask(MutatePriority.Default, owner, { throw IllegalStateException("boom") }, MutateScope())
        val thrown = runCatching { failing.invokeSuspend(this) }.exceptionOrNull()
        assertTrue(thrown is IllegalStateException)
        assertNull(owner.currentMutator.get())
        assertFalse(owner.mutex.isLocked)
    }

    @Test
    fun pressGestureScopeWaitsForReleaseOrCancelAndTellsWhichCame() = runBlocking {
        val press = PressGestureScope(object : Density {})
        press.reset()
        val released = async { press.tryAwaitRelease() }
        // yield lets the async coroutine start and suspend in tryAwaitRelease, so the incomplete
        // check below is meaningful.
        yield()
        assertFalse(released.isCompleted)
        press.release()
        assertTrue(released.await())
        press.reset()
        val cancelled = async { press.tryAwaitRelease() }
        yield()
        press.cancel()
        assertFalse(cancelled.await())
        press.reset()
        // If a cancel and then a release both arrive before the waiter resumes, the waiter still
        // reports true.
        val both = async { press.tryAwaitRelease() }
        yield()
        press.cancel()
        press.release()
        assertTrue(both.await())
    }

    @Test
    fun easedStepMovesItsTargetAlongTheCurveAndEndsAtTheTarget() {
        val owner = StepOwner()
        val target = StepTarget(0)
        owner.target = target
        var seen: Any? = null
        // Traced at 500 ms of a 1000 ms step, the fraction is 0.5 and the curve gives 0.25, so the
        // value is 0 + 0.25 × 100 = 25. At 1500 ms, past the end, the value stops at 100 and the
        // target is marked finished.
        val step = EasedStep(owner, 1f, { it * it }, StepSpec(0f, 100f, 1000)) { value: Any? -> value.also { seen = it } }
        step.invoke(500L)
        assertEquals(25f, target.value, 0.001f)
        assertFalse(target.finished)
        assertSame(target, seen)
        step.invoke(1500L)
        assertEquals(100f, target.value, 0.001f)
        assertTrue(target.finished)
    }

    @Test
    fun flagHolderSetsBitsAtomically() {
        val holder = object : FlagHolder() {}
        // Eight threads each set their own bit 1000 times, so a read-modify-write race would drop
        // a bit and the result would fall short of 0xff, which is bits 0 to 7.
        val threads = (0 until 8).map { bit -> Thread { repeat(1000) { holder.addFlag(1 shl bit) } } }
        threads.forEach(Thread::start)
        threads.forEach(Thread::join)
        assertEquals(0xff, holder.flags.get())
        assertTrue(holder.hasFlag(4))
        // 0x100 is bit 8, which no thread sets.
        assertFalse(holder.hasFlag(0x100))
    }

    @Test
    fun trackedBodyBuildsItsBodyAndDrawsItsShape() {
        val shape = object : ShapeSpec {}
        val position = Vector2Value(1f, 2f)
        // The mass, position and shape go unchanged into the body definition, and accept hands the
        // same shape to the draw context.
        val body = TrackedBody(3f, position, shape)
        assertEquals(3f, body.physicsBody.def.mass, 0f)
        assertSame(position, body.physicsBody.def.position)
        assertSame(shape, body.physicsBody.def.shape)
        assertEquals(listOf(body.physicsBody), body.bodies)
        val context = DrawContext()
        body.accept(context)
        assertSame(shape, context.shape)
    }
}
