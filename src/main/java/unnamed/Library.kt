/*
 * Support types for the small library pieces. BodyFactory copies a body's mass, position and shape
 * into a BodyDef, and PhysicsBody runs that copy when it is constructed. StepRunner turns a frame
 * time into an eased value on a StepTarget. MutatorMutex lets a new mutator replace the running
 * one, subject to priority, through a compare-and-set on one shared reference. The remaining types
 * are small holders used by the coroutine collectors and handler tasks.
 */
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

// Support types of the small library pieces (MutateTask, PressGestureScope, EasedStep, FixedTimingConfig, FlagHolder,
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
    /**
     * Overwrites all three fields of def with the body's current values. Whatever def held before
     * is lost.
     */
    fun build(def: BodyDef) {
        def.mass = body.mass
        def.position = body.position
        def.shape = body.shape
    }
}

class PhysicsBody(@JvmField val def: BodyDef, factory: BodyFactory) {
    /**
     * Runs inside the constructor, so def is already filled once the PhysicsBody exists.
     */
    init {
        factory.build(def)
    }
}

open class BaseEntity {
    @JvmField val bodies = ArrayList<PhysicsBody>()

    /**
     * Appends with no duplicate check, so attaching the same body twice lists it twice.
     */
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

object StepRunner {
    /** Moves [target] to its eased value at [frameNanos]; a [durationScale] of 0 ends the step at once. */
    @JvmStatic
    fun run(target: StepTarget, frameNanos: Long, durationScale: Float, easing: EasingCurve, spec: StepSpec, next: (Any?) -> Any?) {
        // Example with startNanos 0, frameNanos 500 ms and durationNanos 1000 ms: a scale of 1
        // gives 0.5, and a scale of 2 gives 0.25. A zero scale or a non-positive duration skips
        // the division and jumps straight to 1. minOf caps the fraction at 1.
        val fraction = if (durationScale == 0f || spec.durationNanos <= 0) 1f
        else minOf(1f, (frameNanos - target.startNanos) / durationScale / spec.durationNanos)
        // Linear blend between from and to, using the eased fraction. For example, from 10, to 30
        // and an eased 0.5 give 20.
        target.value = spec.from + (spec.to - spec.from) * easing.ease(fraction)
        // A zero scale therefore finishes the step in a single call.
        target.finished = fraction >= 1f
        // next receives the target on every frame, whether or not it has finished.
        next(target)
    }
}

// FlagHolder
interface FlagSource

// MutateTask and PressGestureScope: a mutator lock, and the press-release wait
enum class MutatePriority { Default, UserInput, PreventUserInput }

class Mutator(@JvmField val priority: MutatePriority, @JvmField val job: Job)

open class MutateScope

class MutatorMutex {
    @JvmField val currentMutator = AtomicReference<Mutator?>(null)
    @JvmField val mutex = Mutex()

    companion object {
        /** Installs [mutator], cancelling the running one; a running one of higher priority refuses it. */
        @JvmStatic
        fun tryMutateOrCancel(owner: MutatorMutex, mutator: Mutator) {
            // Loops because another thread may swap the reference between get and compareAndSet.
            // Priorities compare by enum order: Default < UserInput < PreventUserInput. Example:
            // if UserInput is running, a new Default throws, while a new UserInput or
            // PreventUserInput replaces it.
            while (true) {
                val old = owner.currentMutator.get()
                if (old != null && mutator.priority < old.priority) throw CancellationException("A mutation of higher priority runs")
                if (owner.currentMutator.compareAndSet(old, mutator)) {
                    // The old job is cancelled only after the swap succeeds, so a refused mutator
                    // never cancels anything.
                    old?.job?.cancel()
                    return
                }
            }
        }
    }
}

interface Density

// BleConstants
class SwitchLambda(@JvmField val id: Int, @JvmField val value: Byte)

class DefaultSettings(@JvmField val factory: SwitchLambda)

class DefaultStore

// ConnectionSyncJob
open class FlagRef {
    @JvmField var value = false
}

class MutableValue(@JvmField var value: Any? = null)

class StatePair(@JvmField val first: MutableValue, @JvmField val second: MutableValue)

fun interface ValueListener {
    fun onValue(value: Any?)
}

class ValueEvent(@JvmField val value: Any?)

object ThreadContexts {
    /** The number of thread-context elements in [context]. */
    @JvmStatic
    fun elementCount(context: CoroutineContext): Any? = context.fold(0) { n, element -> if (element is ThreadContextElement<*>) n + 1 else n }
}

class CollectorBlock(@JvmField val collector: FlowCollector<Any?>, completion: Continuation<*>?)

object ContextEmitter {
    /** Emits [value] to the block's collector in [context]. */
    suspend fun emitIn(context: CoroutineContext, value: Any?, count: Any?, block: CollectorBlock) =
        withContext(context) { block.collector.emit(value) }
}

interface EventSink {
    fun reset()
    fun submit(task: HandlerTask)
}

fun interface EventHandler {
    fun handle()
}

class HandlerTask(@JvmField val handler: EventHandler, @JvmField val id: Int) : Runnable {
    /**
     * Runs the handler directly on whatever thread executes the task.
     */
    override fun run() = handler.handle()
}
