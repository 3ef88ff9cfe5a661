/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package g6

interface l_2 {
    fun invoke(message: String)
}
