package com.ralrabex.app.dpc

import android.app.Activity
import android.os.Bundle
import android.util.Log

/**
 * Launched after work-profile provisioning. Runs [ProvisioningFinalizer.finalize] again as a
 * fallback to [RalrabexDeviceAdminReceiver.onProfileProvisioningComplete] and closes.
 */
class ProvisioningSuccessActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "ProvisioningSuccessActivity → finalizing")
        // Repeats the receiver's finalize; this activity shows no UI and closes right away.
        ProvisioningFinalizer.finalize(this)
        finish()
    }

    companion object {
        private const val TAG = "A/RalrabexDpc/Success"
    }
}
