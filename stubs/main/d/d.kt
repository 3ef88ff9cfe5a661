/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package d

import android.content.Intent

/** Activity-result callback. */
interface b_2 {
    fun a(result: Any?)
}

/** An activity result. */
class a_2(@JvmField val resultCode: Int, @JvmField val data: Intent?)
