/*
 * Serves as the work profile's admin component. The system calls onProfileProvisioningComplete
 * once the managed profile exists, and that runs ProvisioningFinalizer there. adminComponent
 * builds the ComponentName that DevicePolicyManager calls use to identify this admin.
 */
package com.ralrabex.app.dpc

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Device admin receiver for the work profile. [onProfileProvisioningComplete] finalizes
 * the new managed profile via [ProvisioningFinalizer].
 */
class RalrabexDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onDisabled(ctx: Context, intent: Intent) {
        super.onDisabled(ctx, intent)
        Log.i(TAG, "onDisabled — admin removed")
    }

    override fun onProfileProvisioningComplete(ctx: Context, intent: Intent) {
        super.onProfileProvisioningComplete(ctx, intent)
        Log.i(TAG, "onProfileProvisioningComplete → finalizing work profile (API ${Build.VERSION.SDK_INT})")
        // Finalizing also runs from ProvisioningSuccessActivity, so every step must tolerate a
        // second pass.
        ProvisioningFinalizer.finalize(ctx)
    }

    companion object {
        private const val TAG = "A/RalrabexDpc/Receiver"

        fun adminComponent(ctx: Context): ComponentName =
            ComponentName(ctx, RalrabexDeviceAdminReceiver::class.java)
    }
}
