/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package d4

import android.util.Log
import java.util.concurrent.Executor
import v0.h_2
import v0.i_2

/** Future from a resolver: the resolver gets the completer. */
object ke {
    fun a(resolver: i_2): k4.a_2 = h_2().also { resolver.c(it) }
}

object l3 {
    fun a() {}
}

/** Direct executor. */
object rb {
    fun a(): Executor = Executor { it.run() }
}

/** Logger. */
object ve {
    fun i(tag: String, message: String) = Log.i(tag, message)
    fun c(tag: String, message: String) = Log.e(tag, message)
}
