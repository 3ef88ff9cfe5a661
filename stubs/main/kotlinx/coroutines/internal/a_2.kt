/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package kotlinx.coroutines.internal

interface a_2 {
    fun invoke(value: Any?)
}
