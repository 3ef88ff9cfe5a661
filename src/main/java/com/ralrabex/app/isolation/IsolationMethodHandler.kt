package com.ralrabex.app.isolation

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralrabex.app.MainActivity
import com.ralrabex.app.dpc.RalrabexDpcManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Dart ↔ native channel for app-isolation management. Owns an [RalrabexDpcManager]
 * built from the host plugin's application context, and routes MethodCall
 * messages to it.
 *
 * The handler doesn't hold an Activity reference; calls that need one
 * (`openAndroidSettings`, `cloneApps`, `startProvisioning`, ...) read it
 * lazily via [activityProvider].
 */
class IsolationMethodHandler(
    private val activityProvider: () -> MainActivity?,
) : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var dpc: RalrabexDpcManager? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        dpc = RalrabexDpcManager(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        dpc = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Snapshot the manager once, so a detach during this call can't null it between the check
        // and its use.
        val mgr = dpc
        if (mgr == null) {
            result.error("not_attached", "RalrabexDpcManager not available", null)
            return
        }
        when (call.method) {
            "listIsolatedApps" -> result.success(mgr.listIsolatedApps())
            "isWorkProfileSetup" -> result.success(mgr.isWorkProfileSetup())
            "androidSdkInt" -> result.success(mgr.androidSdkInt())
            "isProvisioningAllowed" -> result.success(mgr.isProvisioningAllowed())
            "diagnoseProvisioningBlocker" ->
                result.success(mgr.diagnoseProvisioningBlocker())

            "scanInstalledApps" -> handleScan(mgr, result)
            "startProvisioning" -> handleStartProvisioning(mgr, result)
            "removeWorkProfile" -> handleRemoveWorkProfile(mgr, result)
            "cloneApps" -> handleCloneApps(mgr, call, result, activityProvider())
            "freezeApps" ->
                handleFreezeApps(mgr, call, result, activityProvider(), freeze = true)
            "unfreezeApps" ->
                handleFreezeApps(mgr, call, result, activityProvider(), freeze = false)
            "openAndroidSettings" -> {
                // A missing action is treated as empty and answered with false without calling the
                // manager.
                val action = call.argument<String>("action") ?: ""
                if (action.isEmpty()) result.success(false)
                else result.success(mgr.openAndroidSettings(action, activityProvider()))
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Launches the provisioning intent through the host activity and reports
     * the outcome to Dart via `onProvisioningResult`.
     */
    private fun handleStartProvisioning(
        mgr: RalrabexDpcManager,
        result: MethodChannel.Result,
    ) {
        val activity = activityProvider()
        if (activity == null) {
            Log.w(TAG, "startProvisioning called without active Activity")
            result.error("no_activity", "MainActivity not attached", null)
            return
        }

        // No intent means provisioning isn't allowed: reply false instead of
        // claiming success.
        val intent = mgr.buildProvisioningIntent()
        if (intent == null) {
            Log.w(TAG, "buildProvisioningIntent returned null — provisioning not allowed")
            result.success(false)
            return
        }

        activity.launchProvisioning(
            intent,
            { ok: Boolean ->
                // Only disable MainActivity's side-work component once
                // provisioning actually succeeded.
                if (ok) {
                    mgr.disableMainSideWorkActivity()
                }
                // If the engine was detached before the callback fires, the channel is null and
                // the event is dropped.
                channel?.invokeMethod("onProvisioningResult", ok)
            },
        )
        // This true only means the intent was launched. The real outcome arrives later through
        // onProvisioningResult.
        result.success(true)
    }

    private fun handleRemoveWorkProfile(
        mgr: RalrabexDpcManager,
        result: MethodChannel.Result,
    ) {
        val ok = mgr.removeWorkProfile(activityProvider())
        result.success(ok)
    }

    private fun handleCloneApps(
        mgr: RalrabexDpcManager,
        call: MethodCall,
        result: MethodChannel.Result,
        activity: MainActivity?,
    ) {
        // Arguments that aren't a list fall back to empty, which yields an empty reply list.
        val packages = call.arguments as? List<String> ?: emptyList()
        if (packages.isEmpty()) {
            result.success(emptyList<Map<String, Any?>>())
            return
        }

        // Fail-fast if there's no host activity: every package is reported
        // as failed with a user-facing error string.
        if (activity == null) {
            Log.w(TAG, "cloneApps called without active Activity — aborting batch")
            // One failure entry per package, in the same shape as the worker path, so Dart parses
            // both alike.
            val failed = packages.map { pkg ->
                mapOf(
                    "packageName" to pkg,
                    "success" to false,
                    "error" to "Приложение неактивно. Откройте RalraBex и попробуйте снова.",
                )
            }
            result.success(failed)
            return
        }

        // Progress events are posted to the main thread, since the channel
        // must not be invoked from the worker thread.
        runOnBg(result) {
            // The reply keeps input order and length. With 3 packages, progress events carry
            // currentIndex 0, 1, 2 and total 3.
            packages.mapIndexed { idx, pkg ->
                // post progress event *before* the blocking clone call.
                mainHandler.post {
                    channel?.invokeMethod(
                        "onCloneProgress",
                        mapOf("packageName" to pkg, "currentIndex" to idx, "total" to packages.size),
                    )
                }
                // Failures returned as Result stay per-package, so the batch continues. Anything
                // thrown instead aborts the whole batch as bg_task_failed.
                mgr.cloneAppBlocking(pkg, activity).fold(
                    onSuccess = {
                        mapOf("packageName" to pkg, "success" to true, "error" to null)
                    },
                    onFailure = { t ->
                        mapOf("packageName" to pkg, "success" to false, "error" to t.message)
                    },
                )
            }
        }
    }

    private fun handleFreezeApps(
        mgr: RalrabexDpcManager,
        call: MethodCall,
        result: MethodChannel.Result,
        activity: MainActivity?,
        freeze: Boolean,
    ) {
        val packages = call.arguments as? List<String> ?: emptyList()
        if (packages.isEmpty()) {
            result.success(emptyList<Map<String, Any?>>())
            return
        }

        // Per-package outcome mirrors cloneApp semantic ({pkg, success, error}).
        runOnBg(result) {
            // Unlike cloneApps, this runs even when the activity is null, passing null through.
            packages.map { pkg ->
                val outcome = if (freeze) mgr.freezeApp(pkg, activity) else mgr.unfreezeApp(pkg, activity)
                outcome.fold(
                    onSuccess = {
                        mapOf("packageName" to pkg, "success" to true, "error" to null)
                    },
                    onFailure = { t ->
                        mapOf("packageName" to pkg, "success" to false, "error" to t.message)
                    },
                )
            }
        }
    }

    private fun handleScan(
        mgr: RalrabexDpcManager,
        result: MethodChannel.Result,
    ) {
        // Scan doesn't need the Activity; run it on a bg thread.
        runOnBg(result) {
            mgr.scanInstalledApps()
        }
    }

    /**
     * Spawns a worker thread, runs [body], and posts the reply back to the main
     * thread. Exceptions are logged and replied as `bg_task_failed`.
     */
    private fun <T> runOnBg(
        result: MethodChannel.Result,
        body: () -> T,
    ) {
        // Each call starts its own thread, so concurrent batches run in parallel.
        Thread {
            try {
                val value = body()
                // Exactly one reply per call, always posted on the main thread: either this
                // success or the error below.
                mainHandler.post { result.success(value) }
            } catch (t: Throwable) {
                // Throwable also catches Errors, so a reply is still sent.
                Log.e(TAG, "background task failed", t)
                mainHandler.post {
                    result.error(
                        "bg_task_failed",
                        t.message,
                        null,
                    )
                }
            }
        }.start()
    }

    companion object {
        private const val TAG = "A/IsolationHandler"
        /**
         * Must match the channel name used on the Dart side, or calls never arrive.
         */
        private const val CHANNEL = "com.ralrabex.app/isolation"
    }
}
