package unnamed

import kotlinx.coroutines.sync.Mutex

class PressGestureScope(@JvmField val density: Density) : Density by density {
    @JvmField
    var isReleased = false

    @JvmField
    var isCanceled = false

    @JvmField
    val mutex = Mutex()

    fun cancel() {
        isCanceled = true
        if (mutex.isLocked) {
            mutex.unlock(null)
        }
    }

    fun release() {
        isReleased = true
        if (mutex.isLocked) {
            mutex.unlock(null)
        }
    }

    /**
     * Both flags are reset after mutex.lock() returns, so calls to cancel() or release() made before
     * that are forgotten.
     */
    suspend fun reset() {
        mutex.lock()
        isReleased = false
        isCanceled = false
    }

    // Waits until cancel() or release() has been called, then reports whether it was release().
    suspend fun tryAwaitRelease(): Boolean {
        if (!isReleased && !isCanceled) {
            mutex.lock()
            // cancel() and release() both called before this resumes have already freed the lock.
            if (mutex.isLocked) mutex.unlock(null)
        }
        return isReleased
    }
}
