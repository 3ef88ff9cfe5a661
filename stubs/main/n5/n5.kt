/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package n5

class o

interface h_2 {
    fun invoke(value: Any?)
}
