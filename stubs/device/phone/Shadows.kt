/*
 * Device stand-in: the parts of a phone that Robolectric's device lacks, as Robolectric shadows
 * (robolectric.properties applies them to the tests and the console). The VPN's establish, the
 * system UI of the tile and the status bar, the hotspot state, and the device-policy service's
 * work profile: provisioning, cross-profile filters, apps installed there, hidden and wiped.
 */
package phone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.ParcelFileDescriptor
import android.os.UserHandle
import android.os.UserManager
import android.service.quicksettings.TileService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The VPN: establish hands out a file as the tun and shows what it was built with. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
        val addresses = ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses")
        val routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination }
        Device.show("tun established ${ReflectionHelpers.getField<String>(config, "session")}: " +
            "$addresses, routes $routes, mtu ${ReflectionHelpers.getField<Int>(config, "mtu")}")
        return ParcelFileDescriptor.open(
            File(RuntimeEnvironment.getApplication().filesDir, "tun"),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE,
        )
    }
}

/** The system UI that a tile opens an activity through, which Robolectric lacks from API 34. */
@Implements(TileService::class)
class ShadowTileUi : ShadowTileService() {
    var opened: Intent? = null

    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        opened = shadowOf(pendingIntent).savedIntent
        pendingIntent.send()
    }
}

/** The status bar: shows each notification that is posted or cancelled. */
@Implements(NotificationManager::class)
class ShadowStatusBar : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        super.notify(tag, id, notification)
        val extras = notification.extras
        val actions = notification.actions.orEmpty().joinToString(" ") { "[${it.title}]" }
        Device.show("notification ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)} $actions".trim())
    }

    @Implementation
    override fun cancel(tag: String?, id: Int) {
        val gone = getNotification(tag, id) ?: return
        super.cancel(tag, id)
        Device.show("notification cancelled ${gone.extras.getCharSequence(Notification.EXTRA_TITLE)}")
    }
}

/** The hotspot state, which Robolectric's WifiManager does not keep. */
@Implements(WifiManager::class)
class ShadowHotspot : ShadowWifiManager() {
    @Volatile var enabled = false

    @Implementation
    fun isWifiApEnabled() = enabled
}

/**
 * The device-policy service's work profile. The app owns it once provisioning made it; the
 * ownership counts where the work profile runs code ([Device.inWorkProfile]).
 */
@Implements(DevicePolicyManager::class)
class ShadowWorkPolicy : ShadowDevicePolicyManager() {
    var provisioningAllowed = true
    var profileEnabled = false
    /** The admin that owns the work profile, when there is one. */
    var workAdmin: ComponentName? = null
    val crossProfileFilters = ArrayList<Pair<IntentFilter, Int>>()
    /** Packages installed in the work profile, and those of them hidden there. */
    val workApps: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val hidden: MutableSet<String> = ConcurrentHashMap.newKeySet()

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

    /** An app installed on the device joins the work profile. */
    @Implementation
    fun installExistingPackage(admin: ComponentName, packageName: String): Boolean {
        runCatching { RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0) }.getOrNull() ?: return false
        workApps += packageName
        return true
    }

    @Implementation
    override fun setApplicationHidden(admin: ComponentName, packageName: String, hidden: Boolean): Boolean {
        if (packageName !in workApps) return false
        if (hidden) this.hidden += packageName else this.hidden -= packageName
        return true
    }

    @Implementation
    override fun isApplicationHidden(admin: ComponentName, packageName: String) = packageName in hidden

    /** Removes the work profile, and with it the app's profile ownership. */
    @Implementation
    override fun wipeData(flags: Int) {
        super.wipeData(flags)
        val users = RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java)!!
        users.removeUser(Device.WORK.identifier)
        workAdmin = null
        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "profileOwner", null)
        listOf(workApps, hidden, crossProfileFilters).forEach { it.clear() }
    }
}

/** The launcher of the work profile: the apps installed there that have a launcher and are not hidden. */
@Implements(LauncherApps::class)
class ShadowWorkLauncher : ShadowLauncherApps() {
    @Implementation
    override fun getActivityList(packageName: String?, user: UserHandle): List<LauncherActivityInfo> {
        if (user != Device.WORK) return super.getActivityList(packageName, user)
        val app = RuntimeEnvironment.getApplication()
        val policy = Device.policy()
        return policy.workApps.filter { (packageName == null || it == packageName) && it !in policy.hidden }.mapNotNull { pkg ->
            val main = app.packageManager.getLaunchIntentForPackage(pkg) ?: return@mapNotNull null
            val info = app.packageManager.resolveActivity(main, 0)!!.activityInfo
            info.applicationInfo = app.packageManager.getApplicationInfo(pkg, 0)
            ReflectionHelpers.callConstructor(
                LauncherActivityInfo::class.java,
                ClassParameter.from(Context::class.java, app),
                ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0), user)),
            )
        }
    }
}
