/*
 * Stand-in for the Flutter engine (a host program that no registry serves): called members only.
 * It runs no Dart; its messenger is where the Dart side's calls come in.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))
}
