/*
 * Stand-in for the Flutter embedding's activity (a host program that no registry serves): called
 * members only. It creates the engine, lets the subclass configure it, attaches the plugins to
 * this activity and hands activity results on to them.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var binding: ActivityPluginBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this).also { flutterEngine = it }
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(ActivityPluginBinding(this).also { binding = it })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        binding?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.detach()
        super.onDestroy()
    }
}
