/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package a7

import e0.j0_2

/** Once [callback] is released, takes it off the releasing set; the last one completes the future. */
class ReplySuccessTask(private val mode: Int, private val callbacks: j0_2, private val callback: j0_2.Entry) : Runnable {
    override fun run() {
        val completer = synchronized(callbacks.a) {
            callbacks.c.remove(callback)
            if (callbacks.c.isEmpty()) callbacks.e else null
        }
        completer?.b(null)
    }
}
