/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package results

object Results {
    @JvmField val EMPTY: List<Any?> = emptyList()
}
