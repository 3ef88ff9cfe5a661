/*
 * Brings a freshly provisioned work profile into use in three independent steps: lifting install
 * and uninstall restrictions, registering the WorkOps action as a cross-profile intent filter in
 * both directions, and enabling the profile. Each step has its own try, so a failure in one is
 * logged and the others still run.
 */
package com.ralrabex.app.dpc

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.IntentFilter
import android.os.UserManager
import android.util.Log

/**
 * Finalizes the managed work profile after Android's provisioning flow.
 *
 * Keep this idempotent: it is called from [RalrabexDeviceAdminReceiver] and from
 * [ProvisioningSuccessActivity].
 */
object ProvisioningFinalizer {
    private const val TAG = "A/RalrabexDpc/Finalizer"

    /**
     * These restrictions are cleared so that packages can be installed and removed inside the
     * profile.
     */
    private val RESTRICTIONS_TO_CLEAR = listOf(
        UserManager.DISALLOW_INSTALL_APPS,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_UNINSTALL_APPS,
    )

    fun finalize(ctx: Context) {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = RalrabexDeviceAdminReceiver.adminComponent(ctx)

        // 1. Clear install/uninstall restrictions
        for (r in RESTRICTIONS_TO_CLEAR) {
            // Throwable is caught for each restriction, so one that cannot be cleared does not
            // stop the rest.
            try { dpm.clearUserRestriction(admin, r) } catch (e: Throwable) {
                Log.w(TAG, "clearUserRestriction($r) failed: ${e.message}")
            }
        }

        // 2. Cross-profile intent filter for the work-op action in both directions.
        try {
            val filter = IntentFilter(WorkOps.ACTION_DPC_WORK_OP)
            // With both flags, intents carrying this action resolve from the work profile to the
            // parent and from the parent into the work profile.
            dpm.addCrossProfileIntentFilter(
                admin,
                filter,
                DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT or
                    DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED,
            )
            Log.i(TAG, "addCrossProfileIntentFilter BOTH_FLAGS OK")
        } catch (e: Throwable) {
            Log.e(TAG, "addCrossProfileIntentFilter failed", e)
        }

        // 3. Enable the profile.
        try {
            // Enabling comes last, after the restrictions and the filter are in place.
            dpm.setProfileEnabled(admin)
            Log.i(TAG, "setProfileEnabled OK")
        } catch (e: Throwable) {
            Log.e(TAG, "setProfileEnabled threw", e)
        }

        Log.i(TAG, "work profile finalized")
    }
}
