/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package k4

import java.util.concurrent.Executor

/** Listenable future: the listener runs on the executor once it is done. */
interface a_2 {
    fun a(listener: Runnable, executor: Executor)
}
