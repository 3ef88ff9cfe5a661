/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package i4

/** A task. */
open class j_2

interface c_2 {
    fun d(task: j_2)
}

interface d_2 {
    fun k(e: Exception)
}

interface e_2 {
    fun e(value: Any?)
}
