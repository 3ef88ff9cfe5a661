/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package d0

import android.view.Surface
import java.util.function.Consumer

/** Releases the surface once its user reports the result. */
class d_2(private val surface: Surface, private val mode: Int) : Consumer<Any?> {
    override fun accept(result: Any?) = surface.release()
}
