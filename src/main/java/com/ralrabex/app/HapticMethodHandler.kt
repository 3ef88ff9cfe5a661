/*
 * Bridges Dart haptic requests on a method channel to the Android view haptic API. Activity
 * callbacks keep a reference to the current Activity, and each call uses that Activity's window
 * decor view to play the effect. Each named method maps its string argument to a
 * HapticFeedbackConstants value and replies with whether the view performed it. A call that
 * arrives with no Activity attached replies false instead of an error.
 */
package com.ralrabex.app

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HapticMethodHandler : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private var channel: MethodChannel? = null
    /**
     * Null between detaching from an Activity and the next attach or reattach, so calls made
     * during a configuration change answer false.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The decor view gives a view tied to the visible window. Without one there is nothing to
        // vibrate, so the reply is false rather than an error, letting Dart treat it like any
        // unplayed effect.
        val view = activity?.window?.decorView ?: run {
            result.success(false)
            return
        }
        // A non-map or missing argument becomes null, so every key lookup below also yields null
        // and falls to the default branch.
        val args = call.arguments as? Map<*, *>

        when (call.method) {
            "notification" -> {
                // CONFIRM and REJECT exist only from API 30 (R), so older devices report false
                // without trying.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    result.success(false)
                    return
                }
                // Any value other than "success" picks REJECT, including a missing map, a missing
                // key or a non-string. For example, {"type": "error"} gives REJECT.
                val type = args?.get("type") as? String
                val constant =
                    if (type == "success") HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.REJECT
                result.success(view.performHapticFeedback(constant))
            }
            "impact" -> {
                val style = args?.get("style") as? String
                // Two pairs of styles share constants. "heavy", an unknown string or a missing
                // style all fall to LONG_PRESS.
                val constant = when (style) {
                    "light" -> HapticFeedbackConstants.CLOCK_TICK
                    "medium" -> HapticFeedbackConstants.CONTEXT_CLICK
                    "soft" -> HapticFeedbackConstants.CLOCK_TICK
                    "rigid" -> HapticFeedbackConstants.CONTEXT_CLICK
                    else -> HapticFeedbackConstants.LONG_PRESS
                }
                // The reply is the boolean from performHapticFeedback, which can be false when the
                // system skips the effect.
                result.success(view.performHapticFeedback(constant))
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val CHANNEL = "com.ralrabex.app/haptic"
    }
}
