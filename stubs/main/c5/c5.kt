/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package c5

interface e_2 {
    fun close()
}
