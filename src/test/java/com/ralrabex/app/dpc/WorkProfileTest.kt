/*
 * Robolectric tests of the work-profile operations: WorkProfileActionActivity run with
 * ACTION_DPC_WORK_OP intents, the confirm notification posted from install results, and profile
 * finalization after provisioning. Each op is an intent carrying EXTRA_OP plus its extras; it is
 * launched through Robolectric.buildActivity and judged by the activity's result code. Profile
 * ownership is set on the shadow DevicePolicyManager. Effects are read back from Device.policy(),
 * the shadow package manager, the package installer's sessions and the shadow notification
 * manager.
 */
package com.ralrabex.app.dpc

import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.UserManager
import com.ralrabex.app.Application
import com.ralrabex.app.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.Device

@RunWith(RobolectricTestRunner::class)
class WorkProfileTest {
    private val app get() = Application.application
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val policy get() = Device.policy()
    /**
     * The admin component is used as the profile owner and as the target of the provisioning
     * broadcast.
     */
    private val admin get() = RalrabexDeviceAdminReceiver.adminComponent(app)

    @Test
    fun installTriesTheExistingPackageThenTheFileIntentThenASession() {
        shadowOf(dpm).setProfileOwner(admin)
        val apk = File(app.filesDir, "base.apk").apply { writeText("apk") }
        val op = Intent(WorkOps.ACTION_DPC_WORK_OP).putExtra(WorkOps.EXTRA_OP, WorkOps.OP_INSTALL)
            .putExtra(WorkOps.EXTRA_PACKAGE, "com.example.notes").putStringArrayListExtra(WorkOps.EXTRA_APK_PATHS, arrayListOf(apk.path))
        // Rebuilds the activity from the same op intent on each call, so the extras changed later
        // on op apply to later calls.
        val install = { shadowOf(Robolectric.buildActivity(WorkProfileActionActivity::class.java, op).setup().get()).resultCode }

        // With the package already installed, the op is expected to succeed without starting any
        // activity or session.
        Device.install("com.example.notes", "Notes")
        assertEquals(Activity.RESULT_OK, install())
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).removePackage("com.example.notes")
        // Once the package is removed, the op falls back to an INSTALL_PACKAGE intent whose data
        // is a file Uri of the APK.
        assertEquals(Activity.RESULT_OK, install())
        val fileIntent = shadowOf(app).nextStartedActivity
        assertEquals("android.intent.action.INSTALL_PACKAGE", fileIntent.action)
        assertEquals(Uri.fromFile(apk), fileIntent.data)

        val installer = app.packageManager.packageInstaller
        // With checkActivities on, a start with no resolving activity throws, so the file intent
        // fails and the op must fall back to an installer session for the package.
        shadowOf(app).checkActivities(true)
        assertEquals(Activity.RESULT_OK, install())
        assertEquals("com.example.notes", installer.allSessions.single().appPackageName)

        // The file intent would install the base alone, so splits go to a session at once.
        shadowOf(app).checkActivities(false)
        val split = File(app.filesDir, "split.apk").apply { writeText("split") }
        // Two paths (base and split) on the same op; the assertions expect no file intent and a
        // second session, making two sessions in all.
        op.putStringArrayListExtra(WorkOps.EXTRA_APK_PATHS, arrayListOf(apk.path, split.path))
        assertEquals(Activity.RESULT_OK, install())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(2, installer.allSessions.size)
    }

    @Test
    fun wipeAndRefinalizeRunOnlyForTheProfileOwner() {
        val run = { op: String ->
            val intent = Intent(WorkOps.ACTION_DPC_WORK_OP).putExtra(WorkOps.EXTRA_OP, op)
            shadowOf(Robolectric.buildActivity(WorkProfileActionActivity::class.java, intent).setup().get()).resultCode
        }
        // Without a profile owner, refinalize is cancelled and leaves the profile disabled.
        assertEquals(Activity.RESULT_CANCELED, run(WorkOps.OP_REFINALIZE))
        assertFalse(policy.profileEnabled)
        shadowOf(dpm).setProfileOwner(admin)
        assertEquals(Activity.RESULT_OK, run(WorkOps.OP_REFINALIZE))
        assertTrue(policy.profileEnabled)
        // Wipe succeeds once the app is profile owner, and the shadow counts exactly one wipe.
        assertEquals(Activity.RESULT_OK, run(WorkOps.OP_WIPE))
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
        // An op name the activity does not know is cancelled.
        assertEquals(Activity.RESULT_CANCELED, run("unknown"))
    }

    @Test
    fun installResultShowsTheConfirmNotificationUntilTheInstallEnds() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The test expects the notification id to be the package name's hashCode.
        val id = "com.example.notes".hashCode()
        fun result(status: Int) = Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.notes")
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm"))
        // Each terminal status, success then failure, is preceded by a pending-user-action result,
        // which must post the notification; the terminal status must remove it.
        for (end in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE)) {
            app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION))
            waitFor { notifications.getNotification(id) != null }
            app.sendBroadcast(result(end))
            waitFor { notifications.getNotification(id) == null }
        }
    }

    @Test
    fun provisioningCompleteAndTheSuccessActivityFinalizeTheProfile() {
        shadowOf(dpm).setProfileOwner(admin)
        // The two paths that must finalize the profile: the provisioning-complete broadcast to the
        // admin, and ProvisioningSuccessActivity, which must also finish itself.
        val finalizers = listOf(
            { app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)) },
            { assertTrue(Robolectric.buildActivity(ProvisioningSuccessActivity::class.java).setup().get().isFinishing) },
        )
        for (finalize in finalizers) {
            // Resets the restriction and the enabled flag before each path, so each path has to
            // redo the finalize on its own.
            dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
            policy.profileEnabled = false
            finalize()
            waitFor { policy.profileEnabled }
            assertFalse((app.getSystemService(Context.USER_SERVICE) as UserManager).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
            // The last cross-profile filter added must carry the work-op action in both
            // directions, which is what lets Device.run forward work ops into the profile.
            val (filter, flags) = policy.crossProfileFilters.last()
            assertTrue(filter.hasAction(WorkOps.ACTION_DPC_WORK_OP))
            assertEquals(DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT or DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED, flags)
        }
    }
}
