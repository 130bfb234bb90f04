/*
 * The TCP host's accept loop. runLoop binds a ServerSocket to the port with address reuse. It then
 * repeatedly runs a blocking accept on the IO dispatcher through withContext and passes each
 * accepted socket to onAccepted. The loop is hand-written as a continuation state machine. Label 0
 * is the first entry, which binds the socket. Label 1 is a resume after a suspended accept, with
 * the accepted socket arriving in the frame's result. stop sets the flag and closes the socket,
 * which also breaks an accept that is blocked.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/** The network host's accept loop: each accepted socket goes to onAccepted until stop(). */
public final class ServerLoop {
    public final int port;
    public final Function1<Socket, Unit> onAccepted;
    /**
     * Volatile because stop runs on other threads while the loop reads the flag.
     */
    public volatile boolean stopped;
    private volatile ServerSocket serverSocket;

    public ServerLoop(int port, Function1<Socket, Unit> onAccepted) {
        this.port = port;
        this.onAccepted = onAccepted;
    }

    /** accept() ignores cancellation, so stop() closes the socket. */
    public void stop() {
        stopped = true;
        try {
            // Closing makes a blocked accept throw. The lambda catches that and returns null.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** A suspending loop written as its own state machine; ServerAcceptContinuation resumes it. */
    @SuppressWarnings("unchecked")
    public static Object runLoop(ServerLoop owner, Object unused, Continuation<?> cont) {
        ServerAcceptContinuation frame;
        // A continuation whose label has the sign bit set is reused as this loop's frame once the
        // bit is cleared. Otherwise a new frame wraps the caller's continuation.
        if (cont instanceof ServerAcceptContinuation resumed && (resumed.label & Integer.MIN_VALUE) != 0) {
            frame = resumed;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ServerAcceptContinuation(owner, (Continuation<Object>) cont);
        }
        Object result = frame.result;
        ServerSocket ss;
        switch (frame.label) {
            case 0 -> {
                ResultKt.throwOnFailure(result);
                try {
                    ss = new ServerSocket();
                    ss.setReuseAddress(true);
                    // A bind failure is rethrown unchecked. NetworkConnection.host catches it and
                    // marks the connection FAILED unless it was stopped.
                    ss.bind(new InetSocketAddress(owner.port));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Stored before the first accept so that stop can close it.
                owner.serverSocket = ss;
            }
            case 1 -> {
                ResultKt.throwOnFailure(result);
                ss = frame.serverSocket;
                // Delivers the socket from the accept that suspended. Null means that accept
                // failed.
                if (result != null) owner.onAccepted.invoke((Socket) result);
            }
            default -> throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        while (!owner.stopped) {
            frame.serverSocket = ss;
            // Saved before the call so that a later resume continues at case 1 with the same
            // socket.
            frame.label = 1;
            final ServerSocket listening = ss;
            Object accepted = BuildersKt.withContext(Dispatchers.getIO(), (scope, c) -> {
                try {
                    return listening.accept();
                } catch (IOException e) {
                    owner.stop();
                    return null;
                }
            }, frame);
            // If the accept suspended, returns the suspension marker. The frame resumes the loop
            // later.
            if (accepted == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return accepted;
            if (accepted != null) owner.onAccepted.invoke((Socket) accepted);
        }
        // Closes the socket again on exit. Setting the flag a second time is harmless.
        owner.stop();
        return Unit.INSTANCE;
    }
}
