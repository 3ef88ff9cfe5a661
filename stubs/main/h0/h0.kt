/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package h0

import java.util.concurrent.Executor

/** Asynchronous function. */
interface a_2 {
    fun apply(input: Any?): k4.a_2
}

/** A future that is done already, with [value]. */
class k_2(@JvmField val value: Any?) : k4.a_2 {
    override fun a(listener: Runnable, executor: Executor) = executor.execute(listener)

    companion object {
        @JvmField val U = k_2(null)
    }
}
