package com.ralrabex.app.isolation

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.UserInfo
import android.graphics.BitmapFactory
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.util.Base64
import com.ralrabex.app.Application
import com.ralrabex.app.Dart
import com.ralrabex.app.Reply
import com.ralrabex.app.dpc.RalrabexDeviceAdminReceiver
import com.ralrabex.app.dpc.WorkOps
import com.ralrabex.app.dpc.WorkProfileActionActivity
import com.ralrabex.app.waitFor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The device policy calls that Robolectric leaves to a service it lacks. */
@Implements(DevicePolicyManager::class)
class ShadowWorkPolicy : ShadowDevicePolicyManager() {
    var provisioningAllowed = false
    var profileEnabled = false
    val crossProfileFilters = ArrayList<Pair<IntentFilter, Int>>()
    val existingPackages = HashSet<String>()

    @Implementation
    fun isProvisioningAllowed(action: String) = provisioningAllowed

    @Implementation
    fun addCrossProfileIntentFilter(admin: ComponentName, filter: IntentFilter, flags: Int) {
        crossProfileFilters += filter to flags
    }

    @Implementation
    fun setProfileEnabled(admin: ComponentName) {
        profileEnabled = true
    }

    @Implementation
    fun installExistingPackage(admin: ComponentName, packageName: String) = packageName in existingPackages
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWorkPolicy::class])
class IsolationTest {
    private lateinit var dart: Dart
    private val app get() = Application.application
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val policy get() = Shadow.extract<ShadowWorkPolicy>(dpm)
    private val admin get() = RalrabexDeviceAdminReceiver.adminComponent(app)
    private val work = UserHandle.of(10)

    @Before
    fun start() {
        dart = Dart()
    }

    private fun call(method: String, arguments: Any? = null) = dart.call(ISOLATION, method, arguments)

    private fun addWorkProfile() =
        shadowOf(app.getSystemService(UserManager::class.java)).addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE)

    /** Makes [pkg] launchable in the work profile. */
    private fun launchableInWork(pkg: String, flags: Int = 0) {
        val info = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.flags = flags }
        }
        val launcher = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, app),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0), work)),
        )
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(work, launcher)
    }

    private fun install(pkg: String, flags: Int = ApplicationInfo.FLAG_INSTALLED, launcher: Boolean = false) {
        val apk = File(app.filesDir, "$pkg.apk").apply { writeText("apk of $pkg") }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.flags = flags; it.sourceDir = apk.path; it.name = pkg }
        })
        if (launcher) {
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
            shadowOf(app.packageManager).addResolveInfoForIntent(main, ResolveInfo().apply {
                activityInfo = ActivityInfo().also { it.packageName = pkg; it.name = "$pkg.Main" }
            })
        }
    }

    /** Runs the work op that the app dispatched, as Android runs it in the work profile. */
    private fun runWorkOp(): Pair<Intent, Int> {
        var intent: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(WorkOps.ACTION_DPC_WORK_OP, intent!!.action)
        val activity = Robolectric.buildActivity(WorkProfileActionActivity::class.java, intent).setup().get()
        return intent!! to shadowOf(activity).resultCode
    }

    @Test
    fun listIsolatedAppsLeavesInfrastructureOut() {
        assertEquals(Reply(emptyList<String>()), call("listIsolatedApps"))
        addWorkProfile()
        launchableInWork("com.example.mail")
        launchableInWork("com.android.settings")
        launchableInWork("com.android.camera2", ApplicationInfo.FLAG_SYSTEM)
        launchableInWork("com.android.thirdparty")
        assertEquals(listOf("com.android.thirdparty", "com.example.mail"), (call("listIsolatedApps").value as List<*>).sortedBy { "$it" })
    }

    @Test
    fun workProfileIsSetUpAsProfileOwnerOrWithAnotherProfile() {
        assertEquals(Reply(false), call("isWorkProfileSetup"))
        addWorkProfile()
        assertEquals(Reply(true), call("isWorkProfileSetup"))
    }

    @Test
    fun provisioningBlockerIsNullWhenAllowedElseTheManufacturerHint() {
        ShadowBuild.setManufacturer("Xiaomi Redmi")
        assertEquals(Reply(false), call("isProvisioningAllowed"))
        assertEquals("Xiaomi", (call("diagnoseProvisioningBlocker").value as Map<*, *>)["manufacturer"])
        ShadowBuild.setManufacturer("Google")
        assertEquals("generic", (call("diagnoseProvisioningBlocker").value as Map<*, *>)["type"])
        policy.provisioningAllowed = true
        assertEquals(Reply(true), call("isProvisioningAllowed"))
        assertEquals(Reply(null), call("diagnoseProvisioningBlocker"))
    }

    @Test
    fun scanInstalledAppsLeavesOwnUninstalledAndLauncherlessSystemAppsOut() {
        install("com.example.notes")
        install("com.example.gone")
        shadowOf(app.packageManager).getInternalMutablePackageInfo("com.example.gone").applicationInfo!!.flags = 0
        install("com.vendor.service", ApplicationInfo.FLAG_INSTALLED or ApplicationInfo.FLAG_SYSTEM)
        install("com.vendor.camera", ApplicationInfo.FLAG_INSTALLED or ApplicationInfo.FLAG_SYSTEM, launcher = true)
        val apps = call("scanInstalledApps").value as List<*>
        assertEquals(listOf("com.example.notes", "com.vendor.camera"), apps.map { (it as Map<*, *>)["packageName"] }.sortedBy { it.toString() })
        val icon = Base64.decode((apps[0] as Map<*, *>)["iconBase64"] as String, Base64.NO_WRAP)
        val bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.size)
        assertEquals(96 to 96, bitmap.width to bitmap.height)
    }

    @Test
    fun startProvisioningReportsTheResultAndDisablesTheWorkActivityOnSuccess() {
        assertEquals(Reply(false), call("startProvisioning"))
        policy.provisioningAllowed = true
        for ((code, ok) in listOf(Activity.RESULT_CANCELED to false, Activity.RESULT_OK to true)) {
            assertEquals(Reply(true), call("startProvisioning"))
            val request = shadowOf(dart.activity).nextStartedActivityForResult
            assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.action)
            shadowOf(dart.activity).receiveResult(request.intent, code, null)
            assertEquals("$ISOLATION onProvisioningResult $ok", dart.received.last())
            val state = app.packageManager.getComponentEnabledSetting(ComponentName(app, WorkProfileActionActivity::class.java))
            assertEquals(ok, state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        }
    }

    @Test
    fun cloneAppsInstallsInTheWorkProfileWithProgressAndFailsUnknownPackages() {
        addWorkProfile()
        shadowOf(dpm).setProfileOwner(admin)
        install("com.example.notes")
        policy.existingPackages += "com.example.notes"
        val reply = dart.send(ISOLATION, "cloneApps", listOf("com.example.notes", "com.unknown"))
        val (intent, result) = runWorkOp()
        assertEquals("install", intent.getStringExtra(WorkOps.EXTRA_OP))
        assertEquals(listOf("${app.filesDir}/com.example.notes.apk"), intent.getStringArrayListExtra(WorkOps.EXTRA_APK_PATHS))
        assertEquals(Activity.RESULT_OK, result)
        launchableInWork("com.example.notes")
        waitFor(40_000) { reply.isNotEmpty() }
        assertEquals(
            listOf(
                mapOf("packageName" to "com.example.notes", "success" to true, "error" to null),
                mapOf("packageName" to "com.unknown", "success" to false, "error" to "Package not found: com.unknown"),
            ),
            reply.single().value,
        )
        assertEquals(
            listOf(
                "$ISOLATION onCloneProgress {packageName=com.example.notes, currentIndex=0, total=2}",
                "$ISOLATION onCloneProgress {packageName=com.unknown, currentIndex=1, total=2}",
            ),
            dart.received,
        )
    }

    @Test
    fun freezeAndUnfreezeHideTheAppInTheWorkProfile() {
        addWorkProfile()
        shadowOf(dpm).setProfileOwner(admin)
        install("com.example.notes")
        val app = listOf("com.example.notes")
        val ok = Reply(listOf(mapOf("packageName" to "com.example.notes", "success" to true, "error" to null)))
        assertEquals(ok, call("freezeApps", app))
        assertEquals("freeze", runWorkOp().first.getStringExtra(WorkOps.EXTRA_OP))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.notes"))
        launchableInWork("com.example.notes")
        assertEquals(ok, call("unfreezeApps", app))
        runWorkOp()
        assertFalse(dpm.isApplicationHidden(admin, "com.example.notes"))
    }

    @Test
    fun batchOperationsWithoutAnActivityFailPerPackage() {
        val handler = IsolationMethodHandler { null }
        handler.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger()))
        for (method in listOf("cloneApps", "freezeApps")) {
            val replies = ArrayList<Any?>()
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
        assertEquals(Reply(true), call("removeWorkProfile"))
        val (intent, result) = runWorkOp()
        assertEquals("wipe", intent.getStringExtra(WorkOps.EXTRA_OP))
        assertEquals(Activity.RESULT_CANCELED, result)
        assertEquals(0L, shadowOf(dpm).wipeCalledTimes)
        shadowOf(dpm).setProfileOwner(admin)
        assertEquals(Reply(true), call("removeWorkProfile"))
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
    }

    @Test
    fun openAndroidSettingsOpensOnlyActionsTheDeviceHas() {
        assertEquals(Reply(false), call("openAndroidSettings", mapOf("action" to "")))
        assertEquals(Reply(false), call("openAndroidSettings", mapOf("action" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(android.net.Uri.parse("package:com.ralrabex.app")),
            ResolveInfo().apply { activityInfo = ActivityInfo().also { it.packageName = "com.android.settings"; it.name = "Details" } },
        )
        assertEquals(Reply(true), call("openAndroidSettings", mapOf("action" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)))
        assertEquals("package:com.ralrabex.app", shadowOf(app).nextStartedActivity.dataString)
    }

    private companion object {
        const val ISOLATION = "com.ralrabex.app/isolation"
    }
}
