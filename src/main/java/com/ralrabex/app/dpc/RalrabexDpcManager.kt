package com.ralrabex.app.dpc

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Work Profile (DPC) operations: provisioning, cloning apps into the
 * Work Profile, freezing/unfreezing clones, scanning installed apps and
 * removing the Work Profile.
 */
class RalrabexDpcManager(private val ctx: Context) {

    private val dpm: DevicePolicyManager by lazy {
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }
    private val pm: PackageManager by lazy { ctx.packageManager }

    /** Component name to pass into ACTION_PROVISION_MANAGED_PROFILE. */
    val adminComponent: ComponentName by lazy { RalrabexDeviceAdminReceiver.adminComponent(ctx) }

    /** Is device-admin already enabled (not necessarily as Profile Owner). */
    fun isAdminActive(): Boolean = dpm.isAdminActive(adminComponent)

    // =====================================================================
    // Work Profile setup
    // =====================================================================

    /**
     * True when managed-profile provisioning is allowed by the current
     * system/OEM policy.
     */
    fun isProvisioningAllowed(): Boolean =
        dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)

    /**
     * User-facing diagnosis of why provisioning might fail.
     *
     * @return null when provisioning is allowed, otherwise a Map with "type" +
     *   "hint" keys (and "manufacturer" for OEM blocks):
     *     type = "generic" | "oem_block"
     */
    fun diagnoseProvisioningBlocker(): Map<String, Any>? {
        // Reports no blocker whenever provisioning is allowed, so callers can treat a non-null map
        // as "show this hint".
        if (isProvisioningAllowed()) return null
        // Matching is by substring on the lowercased manufacturer and the first matching branch
        // wins. An empty manufacturer falls through to the generic hint.
        val m = Build.MANUFACTURER.orEmpty().lowercase()
        return when {
            "samsung" in m -> mapOf(
                "type" to "oem_block",
                "manufacturer" to "Samsung",
                "hint" to "Samsung Knox блокирует in-app Work Profile provisioning на большинстве моделей. " +
                    "Используйте ADB для обхода."
            )
            "xiaomi" in m || "redmi" in m || "poco" in m -> mapOf(
                "type" to "oem_block",
                "manufacturer" to "Xiaomi",
                "hint" to "MIUI требует включить «Изменение системных настроек» для RalraBex: " +
                    "Settings → Apps → RalraBex → доп. разрешения. " +
                    "Если не помогло — используйте ADB."
            )
            "huawei" in m || "honor" in m -> mapOf(
                "type" to "oem_block",
                "manufacturer" to "Huawei",
                "hint" to "На Huawei/HONOR без GMS Work Profile поддерживается частично. " +
                    "Используйте ADB."
            )
            "oppo" in m || "realme" in m || "oneplus" in m -> mapOf(
                "type" to "oem_block",
                "manufacturer" to "OPPO/Realme/OnePlus",
                "hint" to "ColorOS/RealmeUI могут блокировать Work Profile. " +
                    "Попробуйте через ADB."
            )
            else -> mapOf(
                "type" to "generic",
                "hint" to "Возможные причины:\n" +
                    "• Google аккаунты на устройстве (Android 8-10 требует их временного удаления)\n" +
                    "• OEM-ограничения (Samsung Knox, Xiaomi MIUI, Huawei EMUI)\n" +
                    "• Корпоративные restrictions (DISALLOW_ADD_MANAGED_PROFILE)"
            )
        }
    }

    /**
     * True when the device already has a Work Profile
     * (either we're the Profile Owner OR another user profile exists).
     */
    fun isWorkProfileSetup(): Boolean {
        // Being Profile Owner is enough. Otherwise any second user profile counts, even one this
        // app does not manage.
        if (dpm.isProfileOwnerApp(ctx.packageName)) return true
        val um = ctx.getSystemService(Context.USER_SERVICE) as? UserManager ?: return false
        val myHandle = android.os.Process.myUserHandle()
        val profiles = um.userProfiles
        // Other profile (not main) exists → Work Profile is set up
        return profiles.any { it != myHandle }
    }

    /**
     * Build the Intent that starts the standard system Work Profile provisioning
     * wizard.
     *
     * Returns null if provisioning is not allowed.
     */
    fun buildProvisioningIntent(): Intent? {
        // Uses the same check as diagnoseProvisioningBlocker, so a null here pairs with a non-null
        // diagnosis.
        if (!isProvisioningAllowed()) return null
        return Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE).apply {
            putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
                true,
            )
            putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                adminComponent,
            )
        }
    }

    /** @return the device's Android SDK level. */
    fun androidSdkInt(): Int = Build.VERSION.SDK_INT

    /**
     * Launch the given system Settings action. The app-details action is
     * pointed at our own package.
     */
    fun openAndroidSettings(action: String, activity: Activity?): Boolean {
        // Without an Activity nothing is launched and false is returned.
        if (activity == null) return false
        return try {
            val intent = Intent(action)
            // Only the app-details screen needs a package URI. Other actions are started as given.
            if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                intent.data = Uri.fromParts("package", ctx.packageName, null)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Checking resolution first turns an action the device lacks into a false result
            // instead of an ActivityNotFoundException.
            if (intent.resolveActivity(pm) != null) {
                activity.startActivity(intent)
                true
            } else {
                Log.w(TAG, "openAndroidSettings: $action не resolve'ится на этом устройстве")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "openAndroidSettings($action) failed", e)
            false
        }
    }

    /**
     * Wipe the Work Profile. This is irreversible — caller MUST have
     * user-confirmation.
     *
     * If we're a Profile Owner directly → DPM.wipeData(0). Otherwise the action
     * is dispatched as a work operation so it runs in the work profile context.
     */
    fun removeWorkProfile(activity: Activity?): Boolean {
        // When this app is Profile Owner, wipeData(0) removes the managed profile it runs in. This
        // path never needs an Activity.
        if (dpm.isProfileOwnerApp(ctx.packageName)) {
            try {
                dpm.wipeData(0)
                Log.i(TAG, "removeWorkProfile: wipeData(0) issued from Profile Owner")
                return true
            } catch (e: SecurityException) {
                Log.e(TAG, "wipeData(0) SecurityException", e)
                return false
            }
        }
        if (activity == null) {
            Log.w(TAG, "removeWorkProfile: no Activity available")
            return false
        }
        // Otherwise the wipe is dispatched as a WORK_OP with op "wipe". A true result only means
        // the Activity was started, not that the profile is gone.
        val intent = Intent(WorkOps.ACTION_DPC_WORK_OP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(WorkOps.EXTRA_OP, WorkOps.OP_WIPE)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Throwable) {
            Log.e(TAG, "removeWorkProfile dispatch failed", e)
            false
        }
    }

    /**
     * Disables WorkProfileActionActivity so it no longer handles
     * install-confirmations.
     */
    fun disableMainSideWorkActivity() {
        try {
            val comp = ComponentName(ctx, WorkProfileActionActivity::class.java)
            // DONT_KILL_APP keeps the running process alive while the component is disabled.
            pm.setComponentEnabledSetting(
                comp,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
            Log.i(TAG, "disableMainSideWorkActivity: $comp → DISABLED")
        } catch (e: Throwable) {
            Log.e(TAG, "disableMainSideWorkActivity failed", e)
        }
    }

    // =====================================================================
    // List isolated apps
    // =====================================================================

    /**
     * List package names of launchable apps in the Work Profile,
     * excluding infrastructure packages.
     */
    fun listIsolatedApps(): List<String> {
        return try {
            // A package with several launcher activities appears once per activity, hence
            // distinct().
            listLaunchableInWorkProfile()
                .map { it.applicationInfo }
                .filter { !isInfrastructure(it) }
                .map { it.packageName }
                .distinct()
        } catch (e: Throwable) {
            Log.e(TAG, "listIsolatedApps failed", e)
            emptyList()
        }
    }

    /** Launcher activities visible in the Work Profile, or empty if unavailable. */
    private fun listLaunchableInWorkProfile(): List<LauncherActivityInfo> {
        // Picks the same profile as verifyAppInWorkProfile, so listing and verification agree on
        // which profile they read.
        val workHandle = workProfileHandle() ?: return emptyList()
        val launcherApps = ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE)
            as? LauncherApps ?: return emptyList()
        return try {
            // A null package name asks for launcher activities of every package in that profile.
            launcherApps.getActivityList(null, workHandle)
        } catch (e: Throwable) {
            Log.w(TAG, "listLaunchableInWorkProfile failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Dispatch the work-profile install operation, then poll on a background
     * thread until the app is verified in the Work Profile (or timeout).
     *
     * The future completes with:
     *  - success: verified installed in work profile
     *  - failure: missing package / dispatch error / timeout
     */
    fun cloneAppAsync(
        packageName: String,
        activity: Activity,
    ): CompletableFuture<Result<Unit>> {
        val result = CompletableFuture<Result<Unit>>()

        try {
            // The package must exist for the calling user. Otherwise the future fails at once and
            // nothing is dispatched.
            pm.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            result.complete(Result.failure(IllegalArgumentException("Package not found: $packageName")))
            return result
        }

        // Idempotency: if already in work profile, return success immediately
        if (verifyAppInWorkProfile(packageName)) {
            Log.i(TAG, "cloneAppAsync($packageName): already in work profile (idempotent)")
            result.complete(Result.success(Unit))
            return result
        }

        // APK paths (base + splits) handed to the work-profile side.
        val apkPaths: ArrayList<String> = try {
            val ai = pm.getApplicationInfo(packageName, 0)
            val paths = ArrayList<String>()
            // Base APK first, then any splits. If ApplicationInfo cannot be read, the install is
            // still dispatched with an empty list.
            paths.add(ai.sourceDir)
            ai.splitSourceDirs?.let { paths.addAll(it) }
            paths
        } catch (e: Throwable) {
            Log.w(TAG, "cloneAppAsync($packageName): can't read APK paths: ${e.message}")
            ArrayList()
        }

        // Clear any preferred-activity defaults of our own package before dispatching.
        try {
            pm.clearPackagePreferredActivities(ctx.packageName)
        } catch (e: Throwable) {
            Log.w(TAG, "clearPackagePreferredActivities failed: ${e.message}")
        }

        // Same action and extra keys as the other WORK_OP dispatches. Only "install" carries APK
        // paths.
        val opIntent = Intent(WorkOps.ACTION_DPC_WORK_OP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(WorkOps.EXTRA_OP, WorkOps.OP_INSTALL)
            .putExtra(WorkOps.EXTRA_PACKAGE, packageName)
            .putStringArrayListExtra(WorkOps.EXTRA_APK_PATHS, apkPaths)

        try {
            activity.startActivity(opIntent)
            Log.i(TAG, "cloneAppAsync($packageName): dispatched (action=${opIntent.action})")
        } catch (e: Throwable) {
            // A failed dispatch completes the future immediately and no polling thread is started.
            result.complete(Result.failure(e))
            return result
        }

        // Background poll for verification until OP_TIMEOUT_MS elapses.
        val bgThread = Thread {
            // Polls every VERIFY_POLL_MS over OP_TIMEOUT_MS: 30,000 / 500 gives at most about 60
            // checks. The first successful check completes the future.
            val deadline = System.currentTimeMillis() + OP_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                if (verifyAppInWorkProfile(packageName)) {
                    Log.i(TAG, "cloneAppAsync($packageName): verified")
                    result.complete(Result.success(Unit))
                    return@Thread
                }
                try {
                    Thread.sleep(VERIFY_POLL_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
            }
            result.complete(Result.failure(RuntimeException(
                "Установка не подтверждена (timeout). Возможно нужен tap notification."
            )))
        }
        bgThread.start()
        return result
    }

    /**
     * Synchronous blocking variant. Used by Activity-callers that need
     * inline result. Must be called off the main thread.
     */
    fun cloneAppBlocking(packageName: String, activity: Activity): Result<Unit> {
        return try {
            // Waits 5 s longer than the polling thread's own 30 s deadline, so the thread's
            // timeout failure normally arrives before get() throws. Any exception, including
            // TimeoutException, is returned as a failure.
            cloneAppAsync(packageName, activity).get(
                OP_TIMEOUT_MS + 5_000,
                TimeUnit.MILLISECONDS,
            )
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Verify an app is installed in the work profile.
     * Returns true if a launcher activity is found via LauncherApps cross-user.
     */
    fun verifyAppInWorkProfile(packageName: String): Boolean {
        // Returns false when no other profile exists or LauncherApps is unavailable, not only when
        // the package is absent.
        val workHandle = workProfileHandle() ?: return false
        val launcherApps = ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE)
            as? LauncherApps ?: return false
        return try {
            // Presence means at least one launcher activity. A package installed without one is
            // not counted.
            launcherApps.getActivityList(packageName, workHandle).isNotEmpty()
        } catch (e: Throwable) {
            Log.w(TAG, "verifyAppInWorkProfile($packageName) failed: ${e.message}")
            false
        }
    }

    // =====================================================================
    // App management: scan / freeze / unfreeze
    // =====================================================================

    /**
     * Scan installed apps and return entries with package name, label and
     * base64 PNG icon. Filters out:
     *   - RalraBex itself
     *   - Packages not flagged as installed
     *   - System packages without a launch intent
     */
    fun scanInstalledApps(): List<Map<String, Any?>> {
        return try {
            val ownPkg = ctx.packageName
            // Flag 0 requests no extra metadata. Labels and icons are loaded per app below.
            @Suppress("DEPRECATION")
            pm.getInstalledApplications(0)
                .filter { it.packageName != ownPkg }
                .filter { hasInstalledFlag(it) }
                .filter {
                    val isSystem = (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    val hasLauncher = pm.getLaunchIntentForPackage(it.packageName) != null
                    // Non-system apps are always kept. System apps are kept only if they have a
                    // launch intent.
                    !isSystem || hasLauncher
                }
                .map { info ->
                    val label = try { info.loadLabel(pm).toString() } catch (_: Throwable) { info.packageName }
                    val iconB64 = try {
                        val drawable = info.loadIcon(pm)
                        drawableToBase64Png(drawable)
                    } catch (e: Throwable) {
                        Log.w(TAG, "icon load failed for ${info.packageName}: ${e.message}")
                        null
                    }
                    mapOf(
                        "packageName" to info.packageName,
                        "appLabel" to label,
                        "iconBase64" to iconB64,
                    )
                }
        } catch (e: Throwable) {
            Log.e(TAG, "scanInstalledApps failed", e)
            emptyList()
        }
    }

    private fun drawableToBase64Png(drawable: Drawable): String? {
        val bmp = drawableToBitmap(drawable, 96) ?: return null
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the encoded icon on a single line with no newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The output is always size x size, and aspect ratio is not preserved.
     */
    private fun drawableToBitmap(drawable: Drawable, size: Int): Bitmap? {
        // Existing bitmaps are scaled straight to the target size without being redrawn.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return Bitmap.createScaledBitmap(drawable.bitmap, size, size, true)
        }
        // Drawables with no intrinsic size, reported as -1, are drawn directly at the target size.
        // A 192x192 icon is drawn at 192 and then scaled to 96x96.
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else size
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else size
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return if (w == size && h == size) bmp
        else Bitmap.createScaledBitmap(bmp, size, size, true)
    }

    private fun isInfrastructure(info: ApplicationInfo): Boolean {
        // The explicit set applies to every package. The prefix rules below apply only to packages
        // with FLAG_SYSTEM.
        if (INFRA_PACKAGES.contains(info.packageName)) return true
        // System packages in the android.*, com.android.* or
        // com.google.android.* namespaces also count as infrastructure.
        val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        // A non-system app under com.android. is not treated as infrastructure unless it is listed
        // in INFRA_PACKAGES.
        if (isSystem && info.packageName.startsWith("com.android.")) return true
        if (isSystem && info.packageName.startsWith("com.google.android.")) return true
        if (isSystem && info.packageName.startsWith("android.")) return true
        return false
    }

    companion object {
        private const val TAG = "A/RalrabexDpc/Manager"

        /** True when [info] is installed for this user. */
        fun hasInstalledFlag(info: ApplicationInfo): Boolean = (info.flags and ApplicationInfo.FLAG_INSTALLED) != 0

        /**
         * Shared by the clone, freeze and unfreeze polls. cloneAppBlocking adds 5 s on top of this
         * value.
         */
        private const val OP_TIMEOUT_MS = 30_000L
        private const val VERIFY_POLL_MS = 500L

        // Packages never reported as isolated apps.
        private val INFRA_PACKAGES = setOf(
            "com.ralrabex.app",
            "com.android.contacts",
            "com.android.documentsui",
            "com.android.providers.media.module",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending",
            "com.android.systemui",
            "com.android.settings",
            "com.android.shell",
            "com.android.providers.contacts",
            "com.android.providers.downloads",
            "com.android.providers.downloads.ui",
            "com.android.externalstorage",
            "com.android.mtp",
            "com.android.bluetooth",
            "com.android.nfc",
            "com.android.location.fused",
            "com.android.cellbroadcastreceiver",
            "com.google.android.contacts",
            "com.google.android.permissioncontroller",
            "com.google.android.providers.media.module",
        )
    }

    private fun workProfileHandle(): UserHandle? {
        // userProfiles includes self + managed profiles; pick the first
        // profile that isn't ours.
        val um = ctx.getSystemService(Context.USER_SERVICE) as? UserManager ?: return null
        val myProfile = android.os.Process.myUserHandle()
        // userProfiles includes the calling user, so filtering out our own handle leaves the other
        // profiles. With several profiles, the first one returned is used.
        return um.userProfiles.firstOrNull { it != myProfile }
    }

    /**
     * Blocks the calling thread for up to OP_TIMEOUT_MS with Thread.sleep, so it must run off the
     * main thread.
     */
    private fun dispatchAndPollVerify(
        activity: Activity?,
        operation: String,
        packageName: String,
        verifyFn: () -> Boolean,
    ): Result<Unit> {
        // Nothing is dispatched without an Activity, and the result is a failure.
        if (activity == null) {
            return Result.failure(IllegalStateException("No active Activity"))
        }
        val intent = Intent(WorkOps.ACTION_DPC_WORK_OP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(WorkOps.EXTRA_OP, operation)
            .putExtra(WorkOps.EXTRA_PACKAGE, packageName)
        return try {
            activity.startActivity(intent)
            val deadline = System.currentTimeMillis() + OP_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                // Checked immediately after dispatch and then every VERIFY_POLL_MS. Any exception,
                // including interruption of the sleep, ends the loop as a failure.
                if (verifyFn()) return Result.success(Unit)
                Thread.sleep(VERIFY_POLL_MS)
            }
            Result.failure(RuntimeException("Operation '$operation' not verified within timeout"))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Freeze an app (clone) inside Work Profile. Verified once the app is no
     * longer launchable in a Work Profile that is found and not paused; a lookup
     * that throws fails the freeze.
     */
    fun freezeApp(packageName: String, activity: Activity?): Result<Unit> =
        dispatchAndPollVerify(
            activity, WorkOps.OP_FREEZE, packageName,
            verifyFn = {
                val handle = workProfileHandle()
                val um = ctx.getSystemService(Context.USER_SERVICE) as UserManager
                val launcherApps = ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE) as? LauncherApps
                handle != null && launcherApps != null && !um.isQuietModeEnabled(handle) &&
                    launcherApps.getActivityList(packageName, handle).isEmpty()
            }
        )

    /** Unfreeze an app (clone); verified once it is launchable again. */
    fun unfreezeApp(packageName: String, activity: Activity?): Result<Unit> =
        dispatchAndPollVerify(
            activity, WorkOps.OP_UNFREEZE, packageName,
            verifyFn = { verifyAppInWorkProfile(packageName) }
        )
}
