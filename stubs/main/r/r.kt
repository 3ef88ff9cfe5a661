/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package r

/** Completes [completer] when run. */
class u_2(private val mode: Int, private val target: Any, private val completer: v0.h_2) : Runnable {
    override fun run() {
        completer.b(null)
    }
}

class l_2 {
    @JvmField var c: v0.h_2? = null
}

class a2_2(@JvmField val c: Queue) {
    fun interface Queue {
        fun h(image: AutoCloseable)
    }
}
