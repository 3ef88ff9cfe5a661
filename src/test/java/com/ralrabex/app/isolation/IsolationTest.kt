/*
 * Robolectric tests of the isolation method channel. Calls go out through a Dart instance, and the
 * tests check both the replies and the callbacks listed in dart.received. The call helper keeps
 * running whatever the app started, through Device.run, until a reply arrives, and it collects
 * into outside the activities that resolve outside the app. Work-profile state is built with
 * Device.provision, Device.install and Device.policy(). The shadow DevicePolicyManager and package
 * manager are then used to check hidden apps, wipe counts and component states. A new Dart is
 * created before each test.
 */
package com.ralrabex.app.isolation

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.provider.Settings
import android.util.Base64
import com.ralrabex.app.Application
import com.ralrabex.app.Dart
import com.ralrabex.app.Reply
import com.ralrabex.app.dpc.RalrabexDeviceAdminReceiver
import com.ralrabex.app.dpc.WorkProfileActionActivity
import com.ralrabex.app.waitFor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import phone.Device

@RunWith(RobolectricTestRunner::class)
class IsolationTest {
    /**
     * Set in start before every test, so received callbacks never carry over between tests.
     */
    private lateinit var dart: Dart
    private val app get() = Application.application
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin get() = RalrabexDeviceAdminReceiver.adminComponent(app)

    @Before
    fun start() {
        dart = Dart()
    }

    /** Activities that the app started outside itself. */
    private val outside = ArrayList<Intent>()

    /** Sends a call and runs what the app starts, as the phone does, until the reply comes. */
    private fun call(method: String, arguments: Any? = null): Reply {
        // Each poll runs Device.run, so the services and activities started for the call get to
        // run and can produce the reply; single fails if more than one reply came.
        val reply = dart.send(ISOLATION, method, arguments)
        waitFor(40_000) { Device.run { intent, _ -> outside += intent }; reply.isNotEmpty() }
        return reply.single()
    }

    private fun provision() = Device.provision(admin)

    @Test
    fun listIsolatedAppsLeavesInfrastructureOut() {
        // Before provisioning there is no work profile, so the list is empty.
        assertEquals(Reply(emptyList<String>()), call("listIsolatedApps"))
        provision()
        Device.install("com.example.mail", "Mail")
        Device.install("com.android.settings", "Settings")
        Device.install("com.android.camera2", "Camera", system = true)
        Device.install("com.android.thirdparty", "Third")
        Device.install("com.example.service", "Service", launcher = false)
        // Of these five work apps, Settings, the system Camera and the launcherless Service are
        // expected to be left out, while com.android.thirdparty stays despite its prefix; sorting
        // is needed because order is not asserted.
        Device.policy().workApps += listOf("com.example.mail", "com.android.settings", "com.android.camera2", "com.android.thirdparty", "com.example.service")
        assertEquals(listOf("com.android.thirdparty", "com.example.mail"), (call("listIsolatedApps").value as List<*>).sortedBy { "$it" })
    }

    @Test
    fun workProfileIsSetUpAsProfileOwnerOrWithAnotherProfile() {
        assertEquals(Reply(false), call("isWorkProfileSetup"))
        provision()
        assertEquals(Reply(true), call("isWorkProfileSetup"))
    }

    @Test
    fun provisioningBlockerIsNullWhenAllowedElseTheManufacturerHint() {
        Device.policy().provisioningAllowed = false
        // With provisioning blocked, the manufacturer "Xiaomi Redmi" is expected to be reported as
        // "Xiaomi"; for "Google" the blocker type is "generic".
        ShadowBuild.setManufacturer("Xiaomi Redmi")
        assertEquals(Reply(false), call("isProvisioningAllowed"))
        assertEquals("Xiaomi", (call("diagnoseProvisioningBlocker").value as Map<*, *>)["manufacturer"])
        ShadowBuild.setManufacturer("Google")
        assertEquals("generic", (call("diagnoseProvisioningBlocker").value as Map<*, *>)["type"])
        Device.policy().provisioningAllowed = true
        assertEquals(Reply(true), call("isProvisioningAllowed"))
        // Once provisioning is allowed, there is no blocker, so the reply is null.
        assertEquals(Reply(null), call("diagnoseProvisioningBlocker"))
    }

    @Test
    fun scanInstalledAppsLeavesOwnUninstalledAndLauncherlessSystemAppsOut() {
        Device.install("com.example.notes", "Notes", launcher = false)
        Device.install("com.example.gone", "Gone")
        // Clearing the flags drops FLAG_INSTALLED, so Gone must be left out as uninstalled.
        shadowOf(app.packageManager).getInternalMutablePackageInfo("com.example.gone").applicationInfo!!.flags = 0
        // A system app without a launcher is left out, but a system app with one is kept, and so
        // is a non-system app without one.
        Device.install("com.vendor.service", "Service", system = true, launcher = false)
        Device.install("com.vendor.camera", "Camera", system = true)
        val apps = call("scanInstalledApps").value as List<*>
        assertEquals(listOf("com.example.notes" to "Notes", "com.vendor.camera" to "Camera"), apps.map { (it as Map<*, *>)["packageName"] to it["appLabel"] }.sortedBy { it.toString() })
        // The icon is sent as Base64 without line breaks and must decode to a 96 by 96 bitmap.
        val icon = Base64.decode((apps[0] as Map<*, *>)["iconBase64"] as String, Base64.NO_WRAP)
        val bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.size)
        assertEquals(96 to 96, bitmap.width to bitmap.height)
    }

    @Test
    fun startProvisioningReportsTheResultAndDisablesTheWorkActivityOnSuccess() {
        // When provisioning is not allowed, the call replies false.
        Device.policy().provisioningAllowed = false
        assertEquals(Reply(false), call("startProvisioning"))
        Device.policy().provisioningAllowed = true
        // Cancelled first, then OK; only OK should provision, enable the profile and disable
        // WorkProfileActionActivity in this profile.
        for ((code, ok) in listOf(Activity.RESULT_CANCELED to false, Activity.RESULT_OK to true)) {
            assertEquals(Reply(true), call("startProvisioning"))
            // Device.run handed the provisioning request to outside, so it is the last entry.
            val request = outside.removeLast()
            assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.action)
            // Device.answer provisions the profile on OK before it delivers the result to the
            // app's activity.
            Device.answer(dart.activity, request, code)
            assertEquals("$ISOLATION onProvisioningResult $ok", dart.received.last())
            val state = app.packageManager.getComponentEnabledSetting(ComponentName(app, WorkProfileActionActivity::class.java))
            assertEquals(ok, state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            assertEquals(ok, Device.policy().profileEnabled)
        }
    }

    @Test
    fun cloneAppsInstallsInTheWorkProfileWithProgressAndFailsUnknownPackages() {
        provision()
        Device.install("com.example.notes", "Notes")
        // Each package gets its own outcome; an unknown package fails with an error that names it,
        // and the known one still succeeds.
        assertEquals(
            Reply(listOf(
                mapOf("packageName" to "com.example.notes", "success" to true, "error" to null),
                mapOf("packageName" to "com.unknown", "success" to false, "error" to "Package not found: com.unknown"),
            )),
            call("cloneApps", listOf("com.example.notes", "com.unknown")),
        )
        // One progress callback per package, with a zero-based index and a total of 2.
        assertEquals(
            listOf(
                "$ISOLATION onCloneProgress {packageName=com.example.notes, currentIndex=0, total=2}",
                "$ISOLATION onCloneProgress {packageName=com.unknown, currentIndex=1, total=2}",
            ),
            dart.received,
        )
        assertEquals(Reply(listOf("com.example.notes")), call("listIsolatedApps"))
    }

    @Test
    fun freezeAndUnfreezeHideTheAppInTheWorkProfile() {
        provision()
        Device.install("com.example.notes", "Notes")
        Device.policy().workApps += "com.example.notes"
        // This local list shadows the app property for the rest of this test.
        val app = listOf("com.example.notes")
        val ok = Reply(listOf(mapOf("packageName" to "com.example.notes", "success" to true, "error" to null)))
        assertEquals(ok, call("freezeApps", app))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.notes"))
        assertEquals(ok, call("unfreezeApps", app))
        assertFalse(dpm.isApplicationHidden(admin, "com.example.notes"))
    }

    @Test
    fun batchOperationsWithoutAnActivityFailPerPackage() {
        // The handler gets a lambda that returns null, so it has no activity; it is attached with
        // a plain binding and called directly, without Dart.
        val handler = IsolationMethodHandler { null }
        handler.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger()))
        for (method in listOf("cloneApps", "freezeApps")) {
            val replies = ArrayList<Any?>()
            // Only success is recorded; a reply through error or notImplemented would leave
            // replies empty and make waitFor fail.
            handler.onMethodCall(MethodCall(method, listOf("com.example.notes")), object : MethodChannel.Result {
                override fun success(result: Any?) { replies += result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
            waitFor { replies.isNotEmpty() }
            val outcome = (replies.single() as List<*>).single() as Map<*, *>
            assertEquals(false, outcome["success"])
            assertTrue(outcome["error"] is String)
        }
    }

    @Test
    fun removeWorkProfileWipesAsProfileOwnerElseDispatchesTheWipe() {
        // With no work profile, the call still replies true, but nothing is wiped.
        assertEquals(Reply(true), call("removeWorkProfile"))
        assertEquals(0L, shadowOf(dpm).wipeCalledTimes)
        provision()
        // After provisioning, the personal side is not profile owner, so the wipe is dispatched
        // into the work profile; that wipe makes the count 1 and leaves no profile set up.
        assertEquals(Reply(true), call("removeWorkProfile"))
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
        assertEquals(Reply(false), call("isWorkProfileSetup"))
        // As profile owner itself, the app wipes directly, which takes the count to 2.
        shadowOf(dpm).setProfileOwner(admin)
        assertEquals(Reply(true), call("removeWorkProfile"))
        assertEquals(2L, shadowOf(dpm).wipeCalledTimes)
    }

    @Test
    fun openAndroidSettingsOpensOnlyActionsTheDeviceHas() {
        // Installs a Settings app whose filters cover every Settings ACTION_ constant, plus
        // application details with the package scheme.
        Device.setUp()
        // An empty action and an action with no activity both reply false; the details action
        // opens outside the app with this app's package Uri.
        assertEquals(Reply(false), call("openAndroidSettings", mapOf("action" to "")))
        assertEquals(Reply(false), call("openAndroidSettings", mapOf("action" to "com.example.NO_SUCH_SCREEN")))
        assertEquals(Reply(true), call("openAndroidSettings", mapOf("action" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)))
        assertEquals("package:com.ralrabex.app", outside.single().dataString)
    }

    private companion object {
        /**
         * The channel name, which also prefixes every entry in dart.received.
         */
        const val ISOLATION = "com.ralrabex.app/isolation"
    }
}
