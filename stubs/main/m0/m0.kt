/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package m0

class k_2 {
    @JvmField var p: v0.h_2? = null
}

class m_2 {
    @JvmField var d0: v0.h_2? = null
}
