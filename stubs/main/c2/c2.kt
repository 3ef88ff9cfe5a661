/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package c2

import java.util.concurrent.Executor

class a_2(@JvmField val b: Executor)
