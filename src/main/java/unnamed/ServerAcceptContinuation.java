/*
 * A coroutine frame for ServerLoop.runLoop. On resume it stores the result, sets the sign bit of
 * label to mark a resumed call, and calls runLoop again with itself; serverSocket keeps the socket
 * across suspensions.
 */
package unnamed;

import java.net.ServerSocket;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServerAcceptContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ServerLoop owner;
    public ServerSocket serverSocket;

    public ServerAcceptContinuation(ServerLoop owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ServerLoop.runLoop(this.owner, null, this);
    }
}
