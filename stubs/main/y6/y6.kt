/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package y6

class b_2

interface c_2
