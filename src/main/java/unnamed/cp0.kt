package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class cp0(
    val p: yo0,
    val q: dp0,
    val r: suspend (ps) -> Any?,
    val s: ps,
) {
    suspend fun invokeSuspend(scope: CoroutineScope): Any? {
        // Throws if the scope's context has no Job.
        val job = scope.coroutineContext[Job]!!
        val mutator = ap0(p, job)
        dp0.a(q, mutator)
        val mutex = q.b
        mutex.e()
        try {
            try {
                return r(s)
            } finally {
                // Clears the current entry only while it still holds this mutator.
                val current = q.a
                // Retries only while the entry still holds this mutator. It stops once another one
                // has replaced it.
                while (!current.compareAndSet(mutator, null) && current.get() === mutator) {
                }
            }
        } finally {
            // Runs even when r throws.
            mutex.h(null)
        }
    }
}
