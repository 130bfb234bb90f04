package unnamed

class d11(@JvmField val f: mt) : mt by f {
    @JvmField
    var g = false

    @JvmField
    var h = false

    @JvmField
    val i = hp0()

    fun a() {
        h = true
        if (i.d()) {
            i.h(null)
        }
    }

    fun c() {
        g = true
        if (i.d()) {
            i.h(null)
        }
    }

    /**
     * Both flags are reset after i.e() returns, so calls to a() or c() made before that are
     * forgotten.
     */
    suspend fun e() {
        i.e()
        g = false
        h = false
    }

    // Waits until a() or c() has been called, then reports whether it was c().
    suspend fun f(): Boolean {
        if (!g && !h) {
            i.e()
            // a() and c() both called before this resumes have already freed the lock.
            if (i.d()) i.h(null)
        }
        return g
    }
}
