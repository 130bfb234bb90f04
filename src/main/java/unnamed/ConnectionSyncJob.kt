/*
 * Dispatches each emitted value to one of several behaviours chosen by type, and reads the three
 * untyped slots differently for each type. The secondary constructors fix the slot layout for
 * types 3, 4 and 5. Type 2 drives the chess view model's connection lifecycle: it mirrors the
 * state into gameState, sends one profile handshake per connection, and resets session data and
 * the key pair when the link drops. Type 3 watches for an active-to-inactive transition and queues
 * a handler after a pause. Other types filter values, combine values or forward them.
 */
package unnamed

import android.util.Base64
import androidx.lifecycle.viewModelScope
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Collector whose behaviour is selected by [type]; the meaning of the three slots depends on it. */
class ConnectionSyncJob(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val type: Int,
) : FlowCollector<Any?> {

    /**
     * Slots are the active flag, the event sink and the handler, which handleConnectionState reads
     * back by casting them.
     */
    constructor(flag: FlagRef, scope: CoroutineScope, sink: EventSink, handler: EventHandler) :
        this(flag, sink, handler, 3)

    /**
     * Each argument lands in the slot of the same name even though the parameter order differs:
     * the third parameter goes to slot third.
     */
    constructor(third: MutableValue, first: MutableValue, second: ValueListener) : this(first, second, third, 4)

    /**
     * Slot first holds the context, second holds its element count from
     * ThreadContexts.elementCount, and third wraps the collector, and the else branch of emit
     * passes all of these to ContextEmitter.emitIn.
     */
    constructor(collector: FlowCollector<Any?>, context: CoroutineContext) :
        this(context, ThreadContexts.elementCount(context), CollectorBlock(collector, null), 5)

    /**
     * CONNECTED and CONNECTING count as active, so only a move from active to any other state goes
     * past the early return; for example, flag true with DISCONNECTED resets the sink, waits 600
     * ms and then submits HandlerTask(handler, 4).
     */
    suspend fun handleConnectionState(state: ConnectionState) {
        val wasActive = first as FlagRef
        val active = state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING
        if (!wasActive.value || active) {
            wasActive.value = active
            return
        }
        // The connection was active and has just been lost.
        val sink = second as EventSink
        val handler = third as EventHandler
        try {
            sink.reset()
            delay(600)
        } catch (e: Throwable) {
            // A throw from reset or delay, including cancellation during the wait, skips the
            // notification but still records the new state, so the next call compares against it.
            wasActive.value = active
            return
        }
        try {
            sink.submit(HandlerTask(handler, 4))
        } catch (e: Throwable) {
            // Failures while notifying are ignored.
        }
        wasActive.value = active
    }

    override suspend fun emit(value: Any?) {
        when (type) {
            0 -> {
                // When enabled, the function stored in third combines the holder's two current
                // values and the Boolean result goes into first; when disabled, first is set to
                // false.
                val enabled = value as Boolean
                val holder = second as StatePair
                @Suppress("UNCHECKED_CAST")
                (first as MutableValue).value = if (enabled) {
                    ((third as MutableValue).value as (Any?, Any?) -> Any?)(holder.first.value, holder.second.value) as Boolean
                } else {
                    false
                }
            }
            1 -> {
                // Skips values until the predicate first fails, then passes everything on.
                val collector = second as FlowCollector<Any?>
                val matched = first as FlagRef
                // Once a value fails the predicate the flag stays true, and every later value
                // passes through unchecked.
                if (matched.value) {
                    collector.emit(value)
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val predicate = third as suspend (Any?) -> Boolean
                // Values for which the predicate returns true are dropped until the first failure.
                if (!predicate(value)) {
                    matched.value = true
                    collector.emit(value)
                }
            }
            2 -> {
                val state = value as ConnectionState
                val connection = third as Connection
                val handshakeSent = second as FlagRef
                val viewModel = first as ChessGameViewModel
                val stateFlow = viewModel.gameState
                // The raw state is mirrored into gameState before the handshake or any cleanup
                // runs.
                stateFlow.value = stateFlow.value.copy(connectionState = state)
                // handshakeSent keeps the profile from being sent twice on one connection, and it
                // is cleared again below whenever the state is not CONNECTED.
                if (state == ConnectionState.CONNECTED && !handshakeSent.value) {
                    viewModel.opponentTimerJob?.cancel()
                    @Suppress("UNCHECKED_CAST")
                    val task = ConnectionTask(viewModel, connection, null, 1) as suspend CoroutineScope.() -> Unit
                    // Any earlier opponentTimerJob is cancelled first, so at most one
                    // ConnectionTask launched here is tracked at a time.
                    viewModel.opponentTimerJob = viewModel.viewModelScope.launch(block = task)
                    handshakeSent.value = true
                    val identity = Ratings.localPlayer()
                    val context = viewModel.context
                    val keyPair = viewModel.keyPair
                    val publicKey = if (keyPair != null) {
                        Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
                    } else {
                        ""
                    }
                    // Without a keyStore no payload is built, and the signature then falls back to
                    // an empty string.
                    val payload = if (viewModel.keyStore != null) {
                        TrustStore.payloadFor(identity.playerId, identity.name, identity.rating, null, null, publicKey)
                    } else {
                        null
                    }
                    val id = identity.playerId
                    val name = identity.name
                    val rating = identity.rating
                    val identityKey = (if (context != null) DeviceIdentity.publicKey(context) else null) ?: ""
                    val isHost = viewModel.isHost
                    // Only the host sends its time control and room id; the guest sends 0, 0 and an
                    // empty string.
                    val initialSeconds = if (isHost) viewModel.timeControl?.initialSeconds ?: 0 else 0
                    val incrementSeconds = if (isHost) viewModel.timeControl?.incrementSeconds ?: 0 else 0
                    val roomId = if (isHost) viewModel.roomId else ""
                    val signature = (if (context != null && payload != null) DeviceIdentity.sign(context, payload) else null) ?: ""
                    connection.send(
                        ProfileMessage(id, name, null, null, rating, identityKey, signature, 5, publicKey, initialSeconds, incrementSeconds, roomId),
                    )
                    stateFlow.value = stateFlow.value.copy(sessionState = SessionState.AUTHENTICATING)
                }
                val current = stateFlow.value
                // The phase is applied on top of the current state: CONNECTED becomes PLAYING when
                // a channel exists and TRANSPORT_CONNECTED otherwise, and every other state
                // becomes DISCONNECTED.
                val phase = when (state) {
                    ConnectionState.CONNECTED ->
                        if (viewModel.channel != null) SessionState.PLAYING else SessionState.TRANSPORT_CONNECTED
                    else -> SessionState.DISCONNECTED
                }
                stateFlow.value = current.copy(sessionState = phase)
                // Every state other than CONNECTED, including CONNECTING, clears the timer, the
                // handshake flag and the channel, and increments sessionId.
                if (state != ConnectionState.CONNECTED) {
                    viewModel.opponentTimerJob?.cancel()
                    viewModel.opponentTimerJob = null
                    handshakeSent.value = false
                    viewModel.channel = null
                    viewModel.sessionId++
                    // Fresh EC key pair for the next connection; stays null if generation fails.
                    var pair: KeyPair? = null
                    try {
                        // If generation throws, keyPair stays null, so the next handshake sends an
                        // empty public key and builds its payload with that.
                        val generator = KeyPairGenerator.getInstance("EC")
                        generator.initialize(ECGenParameterSpec("secp256r1"))
                        pair = generator.generateKeyPair()
                    } catch (e: Exception) {
                    }
                    viewModel.keyPair = pair
                }
                // Only DISCONNECTED and FAILED close the transport. They
                // also clear the key pair that was just made.
                if (state == ConnectionState.DISCONNECTED || state == ConnectionState.FAILED) {
                    // The heartbeat, the pending connect job and the connection are shut down
                    // together with the channel.
                    viewModel.heartbeat?.stop()
                    viewModel.connectJob?.cancel()
                    viewModel.connectJob = null
                    viewModel.connection?.close()
                    viewModel.channel = null
                    viewModel.keyPair = null
                }
            }
            3 -> handleConnectionState(value as ConnectionState)
            4 -> {
                val event = value as ValueEvent
                // Nothing happens unless the list in third has at least two entries; with one
                // entry the event is ignored.
                if (((third as MutableValue).value as List<*>).size > 1) {
                    (first as MutableValue).value = true
                    (second as ValueListener).onValue(event.value)
                }
            }
            else -> ContextEmitter.emitIn(first as CoroutineContext, value, second, third as CollectorBlock)
        }
    }
}
