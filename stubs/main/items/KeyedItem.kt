/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package items

open class KeyedItem
