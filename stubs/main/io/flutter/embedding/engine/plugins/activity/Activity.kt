/*
 * Stand-in for the Flutter embedding's activity plugin API (a host program that no registry
 * serves): called members only. The binding hands activity results to every listener.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners += listener
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.toList().fold(false) { handled, it -> it.onActivityResult(requestCode, resultCode, data) || handled }
}
