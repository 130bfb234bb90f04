package unnamed

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.UncheckedIOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A link to the other device. Messages reach the listeners on the main thread. */
abstract class Connection {
    @JvmField val state = ObservableState(ConnectionState.DISCONNECTED)
    private val listeners = CopyOnWriteArrayList<(Message) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    abstract fun getType(): TransportType
    abstract fun send(message: Message)
    abstract fun host()
    abstract fun join(address: String)
    abstract fun close()

    /** The listener stays until the returned job is cancelled. */
    fun listen(listener: (Message) -> Unit): Job {
        listeners.add(listener)
        return Job().apply { invokeOnCompletion { listeners.remove(listener) } }
    }

    fun deliver(text: String) {
        val message = try { MessageCodec.decode(text) } catch (e: Exception) { return CrashReporter.report(e) }
        main.post { listeners.forEach { it(message) } }
    }
}

/** The running transports, stopped when a new connection starts. */
object Transports {
    @JvmField var bleConnection: BleConnection? = null
    @JvmField var serverLoop: ServerLoop? = null
}

/** TCP: the host accepts through [ServerLoop] on [port]; the guest joins "host:port". One line per message. */
class NetworkConnection(private val scope: CoroutineScope, private val port: Int) : Connection() {
    @Volatile private var socket: Socket? = null
    private var loop: ServerLoop? = null

    override fun getType() = TransportType.NETWORK

    override fun host() {
        state.value = ConnectionState.CONNECTING
        val loop = ServerLoop(port) { adopt(it) }
        this.loop = loop
        Transports.serverLoop = loop
        scope.launch(Dispatchers.IO) {
            try {
                suspendCoroutineUninterceptedOrReturn<Any?> { ServerLoop.runLoop(loop, null, it) }
            } catch (e: UncheckedIOException) {
                if (!loop.stopped) state.value = ConnectionState.FAILED
            }
        }
    }

    override fun join(address: String) {
        state.value = ConnectionState.CONNECTING
        val host = address.substringBeforeLast(':')
        val port = address.substringAfterLast(':', "").toIntOrNull() ?: port
        Thread {
            try {
                adopt(Socket().apply { connect(InetSocketAddress(host, port), 5000) })
            } catch (e: IOException) {
                state.value = ConnectionState.FAILED
            }
        }.start()
    }

    /** A newly accepted or opened socket replaces the previous one. */
    private fun adopt(newSocket: Socket) {
        socket?.close()
        socket = newSocket
        state.value = ConnectionState.CONNECTED
        Thread {
            try {
                newSocket.getInputStream().bufferedReader().forEachLine { deliver(it) }
            } catch (e: IOException) {
            }
            if (socket === newSocket) state.value = ConnectionState.DISCONNECTED
        }.start()
    }

    override fun send(message: Message) {
        val text = message.encode() + "\n"
        writer.execute {
            try {
                socket?.getOutputStream()?.apply { write(text.toByteArray()); flush() }
            } catch (e: IOException) {
                AppLog.log("NET", "send failed: $e")
            }
        }
    }

    private companion object {
        /** One writer thread for every connection, so a closed connection leaves no thread behind. */
        val writer = Executors.newSingleThreadExecutor()
    }

    override fun close() {
        loop?.stop()
        val old = socket
        socket = null
        old?.close()
        state.value = ConnectionState.DISCONNECTED
    }
}

/** Hands each incoming message to the view model. */
class ConnectionHandler(private val viewModel: ChessGameViewModel, id: Int) : (Message) -> Unit {
    override fun invoke(message: Message) {
        try {
            viewModel.handleMessage(message, false)
        } catch (e: Exception) {
            CrashReporter.report(e)
        }
    }
}

/** Notes when the peer was last heard from. */
class HeartbeatListener(id: Int, private val monitor: HeartbeatMonitor) : (Message) -> Unit {
    override fun invoke(message: Message) {
        monitor.lastSeenAt = System.currentTimeMillis()
    }
}

class HeartbeatMonitor(@JvmField val scope: CoroutineScope, @JvmField val connection: Connection) {
    @JvmField var watchJob: Job? = null
    @JvmField var subscription: Job? = null
    @JvmField var startedAt = 0L
    @JvmField var lastSeenAt = 0L

    fun stop() {
        watchJob?.cancel()
        subscription?.cancel()
        watchJob = null
        subscription = null
    }
}

/**
 * Pings every 4 s (the view model's pingIntervalMs); 20 s of silence (networkTimeoutMs) while connected ends
 * the connection.
 */
class HeartbeatTask(private val monitor: HeartbeatMonitor, completion: Any?) : SuspendTask {
    override suspend fun invokeSuspend() {
        while (true) {
            delay(4000)
            monitor.connection.send(PingMessage)
            if (monitor.connection.state.value != ConnectionState.CONNECTED) {
                monitor.lastSeenAt = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - monitor.lastSeenAt > 20000) {
                AppLog.log("NET", "peer silent, closing")
                monitor.connection.close()
                return
            }
        }
    }
}

/** Whether this side's profile went out on the current connection. */
class HandshakeState : FlagRef()

/** Follows the connection's state with [ConnectionSyncJob] type 2. */
class HandshakeFlow(
    private val connection: Connection,
    private val viewModel: ChessGameViewModel,
    private val handshake: HandshakeState,
    completion: Any?,
    id: Int,
) : SuspendTask {
    override suspend fun invokeSuspend() {
        connection.state.flow.collect(ConnectionSyncJob(viewModel, handshake, connection, 2))
    }
}

/** Waits for the peer's profile; without a secure channel after 15 s the connection is closed. */
class ConnectionTask(
    private val viewModel: ChessGameViewModel,
    private val connection: Connection,
    completion: Any?,
    id: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(15000)
        if (viewModel.channel == null) {
            AppLog.log("GAME", "no profile from the peer, closing")
            connection.close()
        }
    }
}
