/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package v0

import java.util.concurrent.Executor

/** Completer of a future, and that future. */
class h_2 : k4.a_2 {
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    @JvmField var done = false
    @JvmField var value: Any? = null

    /** Completes the future with [value]; false when it was done already. */
    fun b(value: Any?): Boolean {
        val waiting = synchronized(this) {
            if (done) return false
            this.value = value
            done = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { (listener, executor) -> executor.execute(listener) }
        return true
    }

    override fun a(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (!done) {
                listeners += listener to executor
                return
            }
        }
        executor.execute(listener)
    }
}

/** Resolver: attaches the completer to the work it waits for and names it. */
interface i_2 {
    fun c(completer: h_2): Any?
}
