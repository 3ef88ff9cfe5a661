/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package ids

import java.util.concurrent.atomic.AtomicInteger

object Ids {
    private val last = AtomicInteger()

    fun next(): Int = last.incrementAndGet()
}
