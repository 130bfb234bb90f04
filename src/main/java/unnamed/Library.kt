package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// Support types of the small library pieces (cp0, d11, EasedStep, FixedTimingConfig, FlagHolder,
// TrackedBody, BleConstants) and of ConnectionSyncJob's collectors.

interface TimingSettings {
    fun getTimeoutMillis(): Long
    fun getDurationMillis(): Long
    fun getOffsetMillis(): Long
    fun getRadius(): Float
}

// TrackedBody
interface ShapeSpec

class Vector2Value(@JvmField val x: Float, @JvmField val y: Float)

class TrackedBodyState

class BodyDef {
    @JvmField var mass = 0f
    @JvmField var position: Vector2Value? = null
    @JvmField var shape: ShapeSpec? = null
}

/** Fills a body definition from the body's mass, position and shape. */
class BodyFactory(id: Int, private val body: TrackedBody) {
    fun build(def: BodyDef) {
        def.mass = body.mass
        def.position = body.position
        def.shape = body.shape
    }
}

class PhysicsBody(@JvmField val def: BodyDef, factory: BodyFactory) {
    init {
        factory.build(def)
    }
}

open class BaseEntity {
    @JvmField val bodies = ArrayList<PhysicsBody>()

    fun attachBody(body: PhysicsBody) {
        bodies.add(body)
    }
}

class DrawContext {
    @JvmField var shape: ShapeSpec? = null
}

object DrawSupport {
    @JvmStatic fun setShape(context: DrawContext, shape: ShapeSpec?) { context.shape = shape }
}

interface Tickable {
    fun accept(context: DrawContext)
    fun isPersistent(): Boolean
    fun isExclusive(): Boolean
}

// EasedStep
interface ValueFunction : (Any?) -> Any?

fun interface EasingCurve {
    fun ease(fraction: Float): Float
}

class StepSpec(@JvmField val from: Float, @JvmField val to: Float, @JvmField val durationNanos: Long)

class StepTarget(@JvmField val startNanos: Long) {
    @JvmField var value = 0f
    @JvmField var finished = false
}

class StepOwner {
    @JvmField var target: Any? = null
}

class UnitValue {
    companion object {
        @JvmField val INSTANCE = Unit
    }
}

object StepRunner {
    /** Moves [target] to its eased value at [frameNanos]; a [durationScale] of 0 ends the step at once. */
    @JvmStatic
    fun run(target: StepTarget, frameNanos: Long, durationScale: Float, easing: EasingCurve, spec: StepSpec, next: ValueFunction) {
        val fraction = if (durationScale == 0f || spec.durationNanos <= 0) 1f
        else minOf(1f, (frameNanos - target.startNanos) / durationScale / spec.durationNanos)
        target.value = spec.from + (spec.to - spec.from) * easing.ease(fraction)
        target.finished = fraction >= 1f
        next(target)
    }
}

// FlagHolder
interface FlagSource

// cp0 and d11: a mutator lock, and the press-release wait
enum class yo0 { Default, UserInput, PreventUserInput }

class ap0(@JvmField val priority: yo0, @JvmField val job: Job)

open class ps

class dp0 {
    @JvmField val a = AtomicReference<ap0?>(null)
    @JvmField val b = hp0()

    companion object {
        /** Installs [mutator], cancelling the running one; a running one of higher priority refuses it. */
        @JvmStatic
        fun a(owner: dp0, mutator: ap0) {
            while (true) {
                val old = owner.a.get()
                if (old != null && mutator.priority < old.priority) throw CancellationException("A mutation of higher priority runs")
                if (owner.a.compareAndSet(old, mutator)) {
                    old?.job?.cancel()
                    return
                }
            }
        }
    }
}

class hp0(private val mutex: Mutex = Mutex()) : Mutex by mutex {
    fun d() = isLocked

    suspend fun e() = lock()

    fun h(owner: Any?) = unlock(owner)
}

interface mt

// BleConstants
class SwitchLambda(@JvmField val id: Int, @JvmField val value: Byte)

class DefaultSettings(@JvmField val factory: SwitchLambda)

class DefaultStore

// ConnectionSyncJob
interface k10 : FlowCollector<Any?> {
    suspend fun m(value: Any?)

    override suspend fun emit(value: Any?) = m(value)
}

open class e31 {
    @JvmField var f = false
}

class uo0(@JvmField var value: Any? = null) {
    fun f() = value
}

typealias m11 = uo0

class rm1(@JvmField val a: uo0, @JvmField val d: uo0)

fun interface rw0 {
    fun h(value: Any?)
}

class nd(@JvmField val c: Any?)

typealias wq = CoroutineContext

object ut1 {
    /** The number of thread-context elements in [context]. */
    @JvmStatic
    fun J(context: wq): Any? = context.fold(0) { n, element -> if (element is ThreadContextElement<*>) n + 1 else n }
}

class te1(@JvmField val collector: k10, completion: Continuation<*>?)

object nl0 {
    /** Emits [value] to the block's collector in [context]. */
    suspend fun U(context: wq, value: Any?, count: Any?, block: te1) = withContext(context) { block.collector.m(value) }
}

interface EventSink {
    fun reset()
    fun submit(task: HandlerTask)
}

fun interface EventHandler {
    fun handle()
}

class HandlerTask(@JvmField val handler: EventHandler, @JvmField val id: Int) : Runnable {
    override fun run() = handler.handle()
}
