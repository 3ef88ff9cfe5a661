/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package y

import android.util.Size
import android.view.Surface
import e0.i1_2
import java.util.concurrent.Executor
import java.util.function.Consumer

/** Surface provider. */
interface h1_2 {
    fun g(request: r1_2)
}

interface f0_2 {
    fun h(value: m1_2)
}

class m1_2

/** A request for a surface of size [b]. */
class r1_2(@JvmField val b: Size) {
    @JvmField var surface: Surface? = null

    fun a(surface: Surface, executor: Executor, listener: Consumer<Any?>) {
        this.surface = surface
    }
}

abstract class e1_2 {
    @JvmField val e = Any()
    @JvmField var U = 0

    abstract fun g(imageReader: i1_2)
}

/** Holds [a], the callbacks to release on shutdown, and [d], the executor that hands the result on. */
class v_2(@JvmField val n: Shutdown, @JvmField val a: e0.j0_2, @JvmField val d: Executor) {
    fun interface Shutdown {
        fun e()
    }
}
