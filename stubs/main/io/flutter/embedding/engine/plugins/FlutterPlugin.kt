/*
 * Stand-in for the Flutter embedding's plugin API (a host program that no registry serves):
 * called members only. The registry attaches each added plugin to the engine and, while an
 * activity is attached, to the activity.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: ActivityPluginBinding) {
        activityBinding = activity
        plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(activity) }
    }

    fun detach() {
        activityBinding = null
        plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
