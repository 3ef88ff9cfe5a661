/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package e0

/** Image-available listener. */
interface h1_2 {
    fun f(imageReader: i1_2)
}

/** Image reader. */
interface i1_2 {
    fun acquireLatestImage(): AutoCloseable?
}

/** Callbacks to release: [b] the registered ones, [c] those releasing, [d] the future and [e] its completer. */
class j0_2 {
    @JvmField val a = Any()
    @JvmField val b = LinkedHashMap<Any, Entry>()
    @JvmField val c = LinkedHashSet<Entry>()
    @JvmField var d: k4.a_2? = null
    @JvmField var e: v0.h_2? = null

    interface Entry {
        fun release(): k4.a_2
    }
}
