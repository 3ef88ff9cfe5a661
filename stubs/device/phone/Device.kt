/*
 * Device stand-in: what the phone's system and its user do around the app, for the console and the
 * tests (with the shadows beside it). It runs the services and activities that the app starts,
 * sends a work op into the work profile through the cross-profile filters, answers the activities
 * started for a result (VPN consent, provisioning), installs apps and sets the country and hotspot.
 */
package phone

import android.app.Activity
import android.app.Service
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.UserInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

object Device {
    val WORK: UserHandle = UserHandle.of(10)
    private val CONSENT = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

    /** Shows the user what the device shows: notifications, the tun; the console prints it. */
    @Volatile var show: (String) -> Unit = {}

    /** The app's activity in front, which a start of its own class brings forward instead of making anew. */
    @Volatile var running: Activity? = null

    private val app get() = RuntimeEnvironment.getApplication()

    fun policy(): ShadowWorkPolicy = Shadow.extract(app.getSystemService(DevicePolicyManager::class.java))

    fun hotspot(): ShadowHotspot = Shadow.extract(app.getSystemService(WifiManager::class.java))

    /** A new phone: no VPN consent yet, and a Settings app for the android.settings actions. */
    fun setUp() {
        ShadowVpnService.setPrepareResult(CONSENT)
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        install(settings.packageName, "Settings", system = true, launcher = false)
        val actions = Settings::class.java.fields.filter { it.name.startsWith("ACTION_") }.map { it.get(null) as String }
        val filter = IntentFilter().apply { actions.forEach(::addAction); addCategory(Intent.CATEGORY_DEFAULT) }
        val details = IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package"); addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        listOf(filter, details).forEach { shadowOf(app.packageManager).addIntentFilterForActivity(settings, it) }
    }

    /** Installs an app: its APK in the device's app folder, and a launcher activity if it has one. */
    fun install(packageName: String, label: String, system: Boolean = false, launcher: Boolean = true) {
        val apk = File(app.dataDir.parentFile, "app/$packageName/base.apk").apply { parentFile.mkdirs(); writeText("apk of $packageName") }
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            flags = ApplicationInfo.FLAG_INSTALLED or (if (system) ApplicationInfo.FLAG_SYSTEM else 0)
            sourceDir = apk.path
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
        if (launcher) {
            val main = ComponentName(packageName, "$packageName.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    fun country(network: String?, sim: String?) {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        network?.let(telephony::setNetworkCountryIso)
        sim?.let(telephony::setSimCountryIso)
    }

    /** Switches the hotspot; Android tells apps through WIFI_AP_STATE_CHANGED (13 enabled, 11 disabled). */
    fun hotspot(enabled: Boolean) {
        hotspot().enabled = enabled
        app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", if (enabled) 13 else 11))
    }

    /**
     * The user's answer to an activity started for a result, as its system UI acts on it: OK on
     * the VPN consent dialog grants consent for good; OK on managed-profile provisioning makes the
     * work profile. Then [activity] gets the result.
     */
    fun answer(activity: Activity, request: Intent, resultCode: Int) {
        if (resultCode == Activity.RESULT_OK && request.component == CONSENT.component) ShadowVpnService.setPrepareResult(null)
        if (resultCode == Activity.RESULT_OK && request.action == DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE) {
            @Suppress("DEPRECATION")
            provision(request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME)!!)
        }
        shadowOf(activity).receiveResult(request, resultCode, null)
        idle()
    }

    /** Makes the work profile with [admin] as its owner, then runs what Android runs on completion. */
    fun provision(admin: ComponentName) {
        val users = app.getSystemService(UserManager::class.java)
        shadowOf(users).addProfile(0, WORK.identifier, "Work", UserInfo.FLAG_MANAGED_PROFILE)
        policy().workAdmin = admin
        inWorkProfile {
            app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin))
            idle()
            launch(Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL).setPackage(admin.packageName))
        }
    }

    /** Runs [block] as the app in the work profile, where it is the profile owner. */
    fun <T> inWorkProfile(block: () -> T): T {
        val policy = policy()
        val personal = ReflectionHelpers.getStaticField<ComponentName?>(ShadowDevicePolicyManager::class.java, "profileOwner")
        policy.workAdmin?.let(policy::setProfileOwner)
        try {
            return block()
        } finally {
            if (policy.workAdmin != null) ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "profileOwner", personal)
        }
    }

    /**
     * Runs what the app started, as Android would: its services, its activities (a work op in the
     * work profile when a cross-profile filter sends it there), and hands each other activity to
     * [outside] with whether it was started for a result.
     */
    fun run(outside: (Intent, Boolean) -> Unit = { _, _ -> }) {
        idle()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        val instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation())
        val forResult = generateSequence {
            ReflectionHelpers.callInstanceMethod<ShadowActivity.IntentForResult?>(instrumentation, "getNextStartedActivityForResult")
        }.filter { it.requestCode >= 0 }.map { it.intent }.toList()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            val policy = policy()
            val toWork = policy.workAdmin != null && policy.crossProfileFilters.any { (filter, flags) ->
                flags and DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED != 0 && filter.hasAction(intent.action)
            }
            when {
                toWork -> inWorkProfile { launch(intent.setPackage(app.packageName), includeDisabled = true) }
                launch(intent) -> Unit
                else -> outside(intent, forResult.any { it === intent })
            }
        }
        idle()
    }

    /** Starts the app's own activity that [intent] resolves to; false when it resolves to none. */
    private fun launch(intent: Intent, includeDisabled: Boolean = false): Boolean {
        val flags = if (includeDisabled) PackageManager.MATCH_DISABLED_COMPONENTS else 0
        val target = app.packageManager.resolveActivity(intent, flags)?.activityInfo?.takeIf { it.packageName == app.packageName } ?: return false
        @Suppress("UNCHECKED_CAST")
        if (target.name != running?.javaClass?.name) Robolectric.buildActivity(Class.forName(target.name) as Class<out Activity>, intent).setup()
        return true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
