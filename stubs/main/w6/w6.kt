/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package w6

interface b_2 {
    fun i(argument: y6.b_2): Any?
}
