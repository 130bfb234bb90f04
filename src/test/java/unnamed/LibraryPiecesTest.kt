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
    fun cp0HoldsTheLockWhileItsBlockRunsAndClearsItsMutatorEvenWhenTheBlockThrows() = runBlocking {
        val owner = dp0()
        val ok = cp0(yo0.Default, owner, { assertTrue(owner.b.d()); assertTrue(owner.a.get() != null); "done" }, ps())
        assertEquals("done", ok.invokeSuspend(this))
        assertNull(owner.a.get())
        assertFalse(owner.b.d())
        val failing = cp0(yo0.Default, owner, { throw IllegalStateException("boom") }, ps())
        val thrown = runCatching { failing.invokeSuspend(this) }.exceptionOrNull()
        assertTrue(thrown is IllegalStateException)
        assertNull(owner.a.get())
        assertFalse(owner.b.d())
    }

    @Test
    fun d11WaitsForReleaseOrCancelAndTellsWhichCame() = runBlocking {
        val press = d11(object : mt {})
        press.e()
        val released = async { press.f() }
        yield()
        assertFalse(released.isCompleted)
        press.c()
        assertTrue(released.await())
        press.e()
        val cancelled = async { press.f() }
        yield()
        press.a()
        assertFalse(cancelled.await())
        press.e()
        val both = async { press.f() }
        yield()
        press.a()
        press.c()
        assertTrue(both.await())
    }

    @Test
    fun easedStepMovesItsTargetAlongTheCurveAndEndsAtTheTarget() {
        val owner = StepOwner()
        val target = StepTarget(0)
        owner.target = target
        var seen: Any? = null
        val step = EasedStep(owner, 1f, { it * it }, StepSpec(0f, 100f, 1000), object : ValueFunction {
            override fun invoke(p1: Any?): Any? = p1.also { seen = it }
        })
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
        val threads = (0 until 8).map { bit -> Thread { repeat(1000) { holder.addFlag(1 shl bit) } } }
        threads.forEach(Thread::start)
        threads.forEach(Thread::join)
        assertEquals(0xff, holder.flags.get())
        assertTrue(holder.hasFlag(4))
        assertFalse(holder.hasFlag(0x100))
    }

    @Test
    fun trackedBodyBuildsItsBodyAndDrawsItsShape() {
        val shape = object : ShapeSpec {}
        val position = Vector2Value(1f, 2f)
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
