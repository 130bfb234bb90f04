/*
 * Runs a block while holding a MutatorMutex. It first registers a Mutator built from the priority
 * and the caller's Job through tryMutateOrCancel, then takes the lock, and on the way out clears
 * its own registration and unlocks.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class MutateTask(
    val priority: MutatePriority,
    val mutatorMutex: MutatorMutex,
    val block: suspend (MutateScope) -> Any?,
    val receiver: MutateScope,
) {
    suspend fun invokeSuspend(scope: CoroutineScope): Any? {
        // This throws if the scope's context has no Job.
        val job = scope.coroutineContext[Job]!!
        val mutator = Mutator(priority, job)
        MutatorMutex.tryMutateOrCancel(mutatorMutex, mutator)
        val mutex = mutatorMutex.mutex
        mutex.lock()
        try {
            try {
                return block(receiver)
            } finally {
                // Clears the current entry only while it still holds this mutator.
                val current = mutatorMutex.currentMutator
                // The loop retries the compare-and-set only while the entry still equals this
                // mutator, and stops once it is cleared or taken over.
                while (!current.compareAndSet(mutator, null) && current.get() === mutator) {
                }
            }
        } finally {
            // Runs even when the block throws.
            mutex.unlock(null)
        }
    }
}
