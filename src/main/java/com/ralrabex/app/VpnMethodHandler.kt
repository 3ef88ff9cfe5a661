/*
 * Connects a Flutter method channel to the VPN service, the label saved through VpnTileService,
 * VPN consent, the device country, and the Mobile and StandaloneCore calls. onMethodCall handles
 * each call. Most cases set shared BoxService fields or reply at once. Each blocking Mobile or
 * StandaloneCore call runs on its own new thread and posts its reply back through a main-looper
 * Handler. The consent flow spans two callbacks: requestVpnPermission stores the Result, and
 * onActivityResult or failPendingPermission answers it later. The activity callbacks keep the
 * activity field current, and the channel exists only between attaching to and detaching from the
 * engine.
 */
package com.ralrabex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.ralrabex.app.bg.BoxService
import com.ralrabex.app.bg.StandaloneCore
import com.ralrabex.app.bg.VPNService
import com.ralrabex.app.bg.VpnTileService
import com.ralrabex.core.mobile.Mobile
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class VpnMethodHandler : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Non-null only between onAttachedToEngine and onDetachedFromEngine.
     */
    private var channel: MethodChannel? = null
    /**
     * Set from each activity binding and cleared on both kinds of detach; requestVpnPermission
     * refuses to run while it is null.
     */
    private var activity: Activity? = null
    /**
     * Holds at most one outstanding consent reply, which is cleared whenever onActivityResult or
     * failPendingPermission answers it.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isRunning" -> {
                // Still reports true while the service is tearing down, so a session that is
                // stopping but not yet stopped reads as running.
                result.success(BoxService.running || BoxService.tearingDown)
            }
            "setTileLabel" -> {
                // A missing label is saved as an empty string rather than rejected.
                val label = call.argument<String>("label") ?: ""
                VpnTileService.saveLabel(label)
                result.success(null)
            }
            "prepareVpn" -> {
                // prepare returns null once consent is already granted, so this case only checks
                // and never shows the consent dialog.
                val intent = VpnService.prepare(Application.application)
                result.success(intent == null)
            }
            "startVpn" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                BoxService.basePath = args["basePath"] as? String ?: ""
                BoxService.workingDir = args["workingDir"] as? String ?: ""
                BoxService.tempDir = args["tempDir"] as? String ?: ""
                BoxService.listenAddress = args["listen"] as? String ?: "127.0.0.1:18078"
                // Flutter's standard codec sends small Dart ints as Int; a value large enough to
                // arrive as Long fails this cast and falls back to 4.
                BoxService.grpcMode = (args["mode"] as? Int)?.toLong() ?: 4L
                BoxService.debug = args["debug"] as? Boolean ?: false

                // Persist the settings so later calls can fall back to them
                Application.application.getSharedPreferences("box_config", 0)
                    .edit()
                    .putString("base_path", BoxService.basePath)
                    .putString("working_dir", BoxService.workingDir)
                    .putString("temp_dir", BoxService.tempDir)
                    .putString("listen_address", BoxService.listenAddress)
                    .putLong("grpc_mode", BoxService.grpcMode)
                    .putBoolean("debug", BoxService.debug)
                    .apply()

                try {
                    val intent = Intent(Application.application, VPNService::class.java)
                    // startForegroundService exists only from Android O, so older versions use
                    // plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(Application.application, intent)
                    } else {
                        Application.application.startService(intent)
                    }
                    // Success means only that the service start was requested; a failure inside
                    // the service later is not reported on this call.
                    result.success(null)
                } catch (e: Exception) {
                    Log.e(TAG, "startVpn failed", e)
                    result.error("start_failed", e.message, null)
                }
            }
            "stopVpn" -> {
                // Replies at once, and isRunning may still report true while teardown is in
                // progress.
                BoxService.stop()
                result.success(null)
            }
            "requestVpnPermission" -> {
                val act = activity
                if (act == null) {
                    result.error("no_activity", "VPN permission requires an attached Activity", null)
                    return
                }
                // A null intent means consent is already granted and no dialog is needed.
                val intent = VpnService.prepare(act)
                if (intent == null) {
                    result.success(true)
                    return
                }
                // Fail any superseded outstanding request before replacing it;
                // otherwise the earlier Dart future would never resolve.
                failPendingPermission()
                try {
                    // The Result is stored only after the launch succeeds, so a launch that throws
                    // replies with an error and leaves no pending request behind.
                    act.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
                    pendingPermissionResult = result
                } catch (e: Exception) {
                    result.error("start_activity_failed", e.message, null)
                }
            }
            // Resolves the device's current country as an ISO 3166-1
            // alpha-2 code (e.g. "US") from the network or SIM; null
            // when it can't be determined.
            "simCountry" -> {
                result.success(simCountry())
            }
            // Parses the given content via Mobile.parse on a worker thread
            // and posts the reply back to the main thread.
            "parseConfig" -> {
                // Arguments must be a map holding a String under content; anything else is
                // rejected before any thread starts.
                val content = (call.arguments as? Map<*, *>)?.get("content") as? String
                if (content == null) {
                    result.error("INVALID_ARGS", "content required", null)
                    return
                }
                val main = Handler(Looper.getMainLooper())
                // Each call gets its own unpooled thread, so concurrent calls parse in parallel
                // and finish in any order.
                Thread { parseConfigAsync(content, main, result) }.start()
            }
            // Converts the given content to share links via
            // Mobile.convertToShareLinks. Same worker pattern as parseConfig.
            "convertShareLinks" -> {
                val content = (call.arguments as? Map<*, *>)?.get("content") as? String
                if (content == null) {
                    result.error("INVALID_ARGS", "content required", null)
                    return
                }
                val main = Handler(Looper.getMainLooper())
                Thread { convertShareLinksAsync(content, main, result) }.start()
            }
            // Start/stop the standalone core on a worker thread and post the
            // reply back to the main thread.
            "startStandaloneCore" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                val configContent = args["configContent"] as? String
                if (configContent == null) {
                    result.error("INVALID_ARGS", "configContent required", null)
                    return
                }
                val prefs = Application.application
                    .getSharedPreferences("box_config", Context.MODE_PRIVATE)
                // Each path is resolved in order: a non-empty argument, then the non-empty
                // BoxService field from the last startVpn, then the value persisted in box_config.
                // E.g. basePath "" with BoxService.basePath "" and a stored "/a/b" yields "/a/b".
                val basePath = (args["basePath"] as? String)?.ifEmpty { null }
                    ?: BoxService.basePath.ifEmpty { prefs.getString("base_path", "") ?: "" }
                val workingDir = (args["workingDir"] as? String)?.ifEmpty { null }
                    ?: BoxService.workingDir.ifEmpty {
                        prefs.getString("working_dir", "") ?: ""
                    }
                val tempDir = (args["tempDir"] as? String)?.ifEmpty { null }
                    ?: BoxService.tempDir.ifEmpty { prefs.getString("temp_dir", "") ?: "" }
                // tempDir may stay empty; only basePath and workingDir are required.
                if (basePath.isEmpty() || workingDir.isEmpty()) {
                    result.error("NO_PATHS", "no basePath/workingDir available for standalone core", null)
                    return
                }
                val main = Handler(Looper.getMainLooper())
                Thread { startStandaloneCoreAsync(basePath, workingDir, tempDir, configContent, main, result) }
                    .start()
            }
            "stopStandaloneCore" -> {
                val main = Handler(Looper.getMainLooper())
                // No arguments are read; stop runs off the main thread the same way start does.
                Thread { stopStandaloneCoreAsync(main, result) }.start()
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering on every attach lets onActivityResult receive the consent dialog's outcome
        // through the current binding.
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The pending consent reply is kept across a configuration change, so the recreated
        // activity's result can still answer it.
        activity = null
    }

    override fun onDetachedFromActivity() {
        // Don't leave the outstanding permission request unanswered.
        failPendingPermission()
        activity = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves results with other request codes to other listeners.
        if (requestCode != REQUEST_VPN_PERMISSION) {
            return false
        }
        // Only RESULT_OK counts as granted; cancelling or any other code answers false.
        pendingPermissionResult?.success(resultCode == Activity.RESULT_OK)
        pendingPermissionResult = null
        return true
    }

    /// Answers the outstanding VPN-permission request, if any, with false so
    /// its awaiting Dart future completes. Clears the field before replying.
    private fun failPendingPermission() {
        val pending = pendingPermissionResult ?: return
        pendingPermissionResult = null
        try {
            pending.success(false)
        } catch (_: Exception) {
            // The reply could not be delivered; nothing more to do.
        }
    }

    /**
     * Each lookup is guarded on its own, so a throwing getSystemService, networkCountryIso or
     * simCountryIso yields null or falls through to the next source instead of failing the channel
     * call.
     */
    private fun simCountry(): String? {
        val tm = try {
            Application.application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        } catch (e: Exception) {
            Log.w(TAG, "simCountry: no TelephonyManager: ${e.message}")
            null
        } ?: return null
        // Prefer the network-registered country; fall back to the SIM's
        // country.
        val networkCountry = try {
            toAlpha2(tm.networkCountryIso)
        } catch (e: Exception) {
            Log.w(TAG, "simCountry: networkCountryIso failed: ${e.message}")
            null
        }
        if (networkCountry != null) {
            return networkCountry
        }
        return try {
            toAlpha2(tm.simCountryIso)
        } catch (e: Exception) {
            Log.w(TAG, "simCountry: simCountryIso failed: ${e.message}")
            null
        }
    }

    /**
     * Normalizes a raw value, e.g. " us " becomes "US", while values like "usa" or "u1" give null,
     * which sends simCountry on to the SIM value.
     */
    private fun toAlpha2(raw: String?): String? =
        raw?.trim()?.uppercase()?.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }

    companion object {
        private const val TAG = "A/VpnMethodHandler"
        private const val CHANNEL = "com.ralrabex.app/vpn"
        /**
         * Matched in onActivityResult to recognise the result of the consent dialog.
         */
        private const val REQUEST_VPN_PERMISSION = 2001

        /**
         * Catches Throwable rather than only Exception, so any failure of Mobile.parse becomes a
         * PARSE_FAILED reply instead of ending the worker thread unanswered.
         */
        private fun parseConfigAsync(content: String, main: Handler, result: MethodChannel.Result) {
            try {
                val parsed = Mobile.parse(content)
                main.post { replyParsedConfig(result, parsed) }
            } catch (e: Throwable) {
                Log.e(TAG, "parseConfig failed", e)
                main.post { reportParseError(result, e) }
            }
        }

        private fun convertShareLinksAsync(content: String, main: Handler, result: MethodChannel.Result) {
            try {
                val links = Mobile.convertToShareLinks(content)
                main.post { replyShareLinks(result, links) }
            } catch (e: Throwable) {
                Log.e(TAG, "convertShareLinks failed", e)
                main.post { reportConvertError(result, e) }
            }
        }

        private fun startStandaloneCoreAsync(
            basePath: String,
            workingDir: String,
            tempDir: String,
            configContent: String,
            main: Handler,
            result: MethodChannel.Result,
        ) {
            try {
                // A throw here replies STANDALONE_START_FAILED carrying the exception's message.
                StandaloneCore.start(basePath, workingDir, tempDir, configContent)
                main.post { replyStandaloneStarted(result) }
            } catch (e: Throwable) {
                Log.e(TAG, "startStandaloneCore failed", e)
                main.post { reportStandaloneStartError(result, e) }
            }
        }

        private fun stopStandaloneCoreAsync(main: Handler, result: MethodChannel.Result) {
            try {
                StandaloneCore.stop()
                main.post { replyStandaloneStopped(result) }
            } catch (e: Throwable) {
                Log.e(TAG, "stopStandaloneCore failed", e)
                main.post { reportStandaloneStopError(result, e) }
            }
        }

        /**
         * These reply helpers run only from main-looper posts, which keeps every Result call on
         * the main thread.
         */
        private fun replyParsedConfig(result: MethodChannel.Result, parsed: String) {
            result.success(parsed)
        }

        private fun reportParseError(result: MethodChannel.Result, e: Throwable) {
            result.error("PARSE_FAILED", e.message, null)
        }

        private fun replyShareLinks(result: MethodChannel.Result, links: String) {
            result.success(links)
        }

        private fun reportConvertError(result: MethodChannel.Result, e: Throwable) {
            result.error("CONVERT_FAILED", e.message, null)
        }

        private fun replyStandaloneStarted(result: MethodChannel.Result) {
            result.success(null)
        }

        private fun reportStandaloneStartError(result: MethodChannel.Result, e: Throwable) {
            result.error("STANDALONE_START_FAILED", e.message, null)
        }

        private fun replyStandaloneStopped(result: MethodChannel.Result) {
            result.success(null)
        }

        private fun reportStandaloneStopError(result: MethodChannel.Result, e: Throwable) {
            result.error("STANDALONE_STOP_FAILED", e.message, null)
        }
    }
}
