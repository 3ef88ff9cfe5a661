package com.ralrabex.app

import android.app.Activity
import android.content.Intent
import com.ralrabex.app.isolation.IsolationMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The start: the Flutter activity whose engine gets the app's channel handlers. */
class MainActivity : FlutterActivity() {
    /** Waits for the result of the provisioning intent started by [launchProvisioning]. */
    private var provisioningCallback: ((Boolean) -> Unit)? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VpnMethodHandler())
        flutterEngine.plugins.add(IsolationMethodHandler { this })
        flutterEngine.plugins.add(HotspotPlugin())
        flutterEngine.plugins.add(HapticMethodHandler())
    }

    /** Starts the provisioning [intent] for a result; [callback] gets whether it was RESULT_OK. */
    fun launchProvisioning(intent: Intent, callback: (Boolean) -> Unit) {
        provisioningCallback = callback
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_PROVISIONING)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PROVISIONING) {
            CallbackAdapter(this, 0).a(d.a_2(resultCode, data))
        }
    }

    companion object {
        private const val REQUEST_PROVISIONING = 2002

        fun onProvisioningResult(activity: MainActivity, result: d.a_2) {
            val callback = activity.provisioningCallback ?: return
            activity.provisioningCallback = null
            callback(result.resultCode == Activity.RESULT_OK)
        }
    }
}
