/* Stand-in for obfuscated third-party code under names that no registry serves: called members only. */
package j

import io.flutter.view.TextureRegistry

class e_2(@JvmField val request: Any, @JvmField val mode: Int) : TextureRegistry.SurfaceProducer.Callback
