/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package s5

import android.view.View

interface c_2 {
    fun b(view: View): Boolean
}
