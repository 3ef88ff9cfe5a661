/* Stand-in for the Flutter embedding's texture registry (a host program): called members only. */
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    interface SurfaceProducer {
        val surface: Surface
        fun setSize(width: Int, height: Int)
        fun setCallback(callback: Callback?)

        interface Callback
    }
}
