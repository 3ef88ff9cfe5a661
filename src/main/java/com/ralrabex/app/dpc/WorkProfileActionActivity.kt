/*
 * Runs one device-policy operation inside the work profile, chosen by an intent extra, and reports
 * success to the caller through the activity result. onCreate first confirms this app is Profile
 * Owner, then sends the operation to a helper that returns a Boolean, and finishes in every path.
 * Installing tries installExistingPackage first. If that fails, it opens the system installer on
 * the base APK file. An app with splits, or a failed launch, goes to a PackageInstaller session
 * instead. APK paths from the intent extras take priority over paths looked up through
 * PackageManager.
 */
package com.ralrabex.app.dpc

import android.app.Activity
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import compat.InstallSessionConfigurer
import java.io.File
import java.io.FileInputStream

/**
 * Activity que executa as operações delegadas ao Profile Owner.
 *
 * # Contratos
 *
 * - **Intent extras IN**:
 *   - `ralrabex_dpc_op` (String): `install`/`freeze`/`unfreeze`/`wipe`/`refinalize`
 *   - `ralrabex_dpc_package` (String, opcional): package alvo
 *   - `ralrabex_dpc_apk_paths` (ArrayList<String>, opcional): APK base seguido dos splits
 * - **setResult OUT**: `RESULT_OK`/`RESULT_CANCELED`
 *
 * # Pré-condições estruturais
 *
 * Só actua quando este app é Profile Owner; caso contrário recusa a operação.
 */
class WorkProfileActionActivity : Activity() {

    /**
     * The activity exists only to carry out a single request, so onCreate never shows UI and
     * closes itself via finish once the result is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val op = intent.getStringExtra(WorkOps.EXTRA_OP)
        val pkg = intent.getStringExtra(WorkOps.EXTRA_PACKAGE)
        Log.i(
            TAG,
            "received op=$op pkg=$pkg user=${android.os.Process.myUserHandle()}",
        )

        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = RalrabexDeviceAdminReceiver.adminComponent(this)

            // Without Profile Owner status every DevicePolicyManager call below would be refused,
            // so the request is cancelled before any dispatch.
            if (!dpm.isProfileOwnerApp(packageName)) {
                Log.w(
                    TAG,
                    "not Profile Owner — refusing $op (forwarder leaked into main user?)",
                )
                setResult(Activity.RESULT_CANCELED)
                finish()
                return
            }

            // A null or unrecognised op falls to the else branch and yields RESULT_CANCELED;
            // refinalize counts as success whenever ProvisioningFinalizer.finalize returns without
            // throwing.
            val ok = when (op) {
                WorkOps.OP_INSTALL -> doInstall(dpm, admin, pkg)
                WorkOps.OP_FREEZE -> doSetHidden(dpm, admin, pkg, hidden = true)
                WorkOps.OP_UNFREEZE -> doSetHidden(dpm, admin, pkg, hidden = false)
                WorkOps.OP_WIPE -> doWipe(dpm)
                WorkOps.OP_REFINALIZE -> {
                    ProvisioningFinalizer.finalize(this)
                    true
                }
                else -> {
                    Log.w(TAG, "unknown op: $op")
                    false
                }
            }

            setResult(if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        } catch (e: Throwable) {
            // Any throwable from the dispatch, including ones the helpers do not catch themselves,
            // becomes RESULT_CANCELED instead of crashing the activity.
            Log.e(TAG, "op $op failed", e)
            setResult(Activity.RESULT_CANCELED)
        } finally {
            finish()
        }
    }

    // ─── Operações delegadas ──────────────────────────────────────────────────

    private fun doInstall(dpm: DevicePolicyManager, admin: ComponentName, pkg: String?): Boolean {
        // A missing or empty package name cancels the install without touching DevicePolicyManager
        // or the fallbacks.
        if (pkg.isNullOrEmpty()) return false
        try {
            // installExistingPackage makes a package already present on the device available in
            // this profile without reading any APK, so it is tried before the file-based paths.
            if (dpm.installExistingPackage(admin, pkg)) {
                Log.i(TAG, "installExistingPackage($pkg) → true")
                return true
            }

            Log.w(
                TAG,
                "installExistingPackage($pkg) → false, falling back to PackageInstaller",
            )
            // Fallthrough para o fallback abaixo
        } catch (e: SecurityException) {
            Log.w(
                TAG,
                "installExistingPackage refused (no affiliation): ${e.message}, " +
                    "falling back to PackageInstaller",
            )
        } catch (e: Throwable) {
            Log.e(TAG, "installExistingPackage($pkg) threw, trying PackageInstaller fallback", e)
        }

        // Fallback: intent de instalação com o APK em disco; se falhar, sessão do PackageInstaller.
        return installViaFileIntent(pkg)
    }

    private fun doSetHidden(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        pkg: String?,
        hidden: Boolean,
    ): Boolean {
        // Freeze and unfreeze share this path; the hidden flag alone selects the direction.
        if (pkg.isNullOrEmpty()) return false
        return try {
            // The Boolean from setApplicationHidden is passed straight through as the operation
            // result, so a refused change reports RESULT_CANCELED.
            val ok = dpm.setApplicationHidden(admin, pkg, hidden)
            Log.i(TAG, "setApplicationHidden($pkg, $hidden) → $ok")
            ok
        } catch (e: Throwable) {
            Log.e(TAG, "setApplicationHidden($pkg, $hidden) threw", e)
            false
        }
    }

    private fun doWipe(dpm: DevicePolicyManager): Boolean {
        return try {
            // Called with no extra flags; for a Profile Owner this targets the profile's data, and
            // success only means the call returned without throwing.
            dpm.wipeData(0)
            Log.i(TAG, "wipeData(0) issued")
            true
        } catch (e: Throwable) {
            Log.e(TAG, "wipeData failed", e)
            false
        }
    }

    /**
     * Abre o installer do sistema com o APK base via `file://`.
     *
     * - Paths vindos em `ralrabex_dpc_apk_paths` têm prioridade (o primeiro é o base).
     * - Senão, resolve o `sourceDir` via `getApplicationInfo`.
     * - Com splits, ou se o `startActivity` falhar, recorre a [installViaPackageInstaller].
     */
    private fun installViaFileIntent(pkg: String): Boolean {
        val extrasPaths = intent.getStringArrayListExtra(WorkOps.EXTRA_APK_PATHS)

        // For extras ["/a/base.apk", "/a/s1.apk", "/a/s2.apk"] the base is "/a/base.apk" and
        // splits are the remaining two, which then sends the install to a session.
        val (baseApk, splitApks) = if (!extrasPaths.isNullOrEmpty()) {
            extrasPaths.first() to extrasPaths.drop(1)
        } else {
            val appInfo = try {
                // MATCH_UNINSTALLED_PACKAGES lets the lookup find a package that exists on the
                // device but is not installed for this user, which is the usual case here.
                packageManager.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "installViaFileIntent($pkg): not found, no paths in extras")
                return false
            }
            appInfo.sourceDir to (appInfo.splitSourceDirs?.toList() ?: emptyList())
        }

        Log.i(TAG, "installViaFileIntent($pkg): base=$baseApk splits=${splitApks.size}")
        // The file intent installs the base APK alone, so an app with splits goes to a session.
        if (splitApks.isNotEmpty()) return installViaPackageInstaller(pkg)

        val uri = Uri.fromFile(File(baseApk))
        val installIntent = Intent(INSTALL_ACTION)
        installIntent.data = uri
        installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // EXTRA_NOT_UNKNOWN_SOURCE asks the installer not to treat this as an unknown-source
        // install, and EXTRA_RETURN_RESULT false means no result comes back to this activity.
        installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, false)

        return try {
            // Desliga temporariamente a VmPolicy para permitir a exposição da URI file://
            val oldPolicy = StrictMode.getVmPolicy()
            // An empty VmPolicy clears the file URI exposure check that would otherwise make
            // startActivity throw; the inner finally restores the old policy even when the launch
            // throws.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            try {
                startActivity(installIntent)
                Log.i(TAG, "installViaFileIntent: launched for $baseApk (splits=${splitApks.size})")
            } finally {
                StrictMode.setVmPolicy(oldPolicy)
            }
            // True here means the installer screen was launched, not that installation finished.
            true
        } catch (e: Throwable) {
            Log.e(TAG, "installViaFileIntent: startActivity failed, fallback to session", e)
            // A failed launch still gets a second chance through a session, whose result becomes
            // the result of this method.
            installViaPackageInstaller(pkg)
        }
    }

    /**
     * Instala o package através de uma sessão do `PackageInstaller`.
     *
     * - Paths vindos em `ralrabex_dpc_apk_paths` têm prioridade (o primeiro é o base,
     *   os restantes são splits).
     * - Senão, tentamos `packageManager.getApplicationInfo(pkg, MATCH_UNINSTALLED_PACKAGES)`
     *   para achar o `sourceDir` e os splits.
     * - Escrevemos cada APK para a session via [android.content.pm.PackageInstaller.Session.openWrite],
     *   chamamos `commit` e fechamos a session.
     */
    private fun installViaPackageInstaller(pkg: String): Boolean {
        val pm = packageManager

        // 1. Resolver paths: extras têm prioridade sobre getApplicationInfo local
        val extrasPaths = intent.getStringArrayListExtra(WorkOps.EXTRA_APK_PATHS)

        // Both values are assigned exactly once in either branch, so the session code below always
        // has a base path and a possibly empty split array.
        val baseSourceDir: String
        val splitSourceDirs: Array<String>

        if (!extrasPaths.isNullOrEmpty()) {
            Log.i(TAG, "installViaPackageInstaller($pkg): paths from extras (${extrasPaths.size})")
            baseSourceDir = extrasPaths.first()
            splitSourceDirs = extrasPaths.drop(1).toTypedArray()
        } else {
            // Senão, tentar resolver os paths aqui
            val appInfo = try {
                pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "installViaPackageInstaller($pkg): package not found locally and no paths in extras")
                return false
            }
            Log.i(TAG, "installViaPackageInstaller($pkg): paths resolved locally")
            baseSourceDir = appInfo.sourceDir
            splitSourceDirs = appInfo.splitSourceDirs ?: arrayOf()
        }

        Log.i(TAG, "installViaPackageInstaller($pkg): base=$baseSourceDir splits=${splitSourceDirs.size}")

        // 2. Criar session do PackageInstaller
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        // Declaring the package name lets the installer reject APKs that belong to a different
        // package.
        params.setAppPackageName(pkg)

        // InstallSessionConfigurer is only invoked on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            InstallSessionConfigurer.configure(params)
        }

        // If createSession fails no session exists yet, so the method returns false without
        // abandoning anything.
        val sessionId = try {
            installer.createSession(params)
        } catch (e: Throwable) {
            Log.e(TAG, "PackageInstaller.createSession threw", e)
            return false
        }

        return try {
            // use closes the session on every exit, including the early return false after a
            // failed write, which first abandons the session.
            installer.openSession(sessionId).use { session ->
                if (!writeApkToSession(session, "base.apk", baseSourceDir)) {
                    Log.e(TAG, "Failed writing base.apk")
                    session.abandon()
                    return false
                }
                splitSourceDirs.forEachIndexed { i, splitPath ->
                    val name = "split_$i.apk"
                    if (!writeApkToSession(session, name, splitPath)) {
                        Log.e(TAG, "Failed writing $name from $splitPath")
                        session.abandon()
                        return false
                    }
                }

                // Commit com PendingIntent para o result do installer
                val resultIntent = Intent(this, InstallResultReceiver::class.java)
                resultIntent.setPackage(packageName)
                // Using sessionId as the request code keeps one PendingIntent per session, so
                // FLAG_UPDATE_CURRENT does not overwrite another session's intent. FLAG_MUTABLE on
                // API 31+ lets the installer add its status extras.
                val pi = PendingIntent.getBroadcast(
                    this,
                    sessionId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE
                        else 0),
                )
                session.commit(pi.intentSender)
                Log.i(TAG, "PackageInstaller.commit issued for session=$sessionId")
                // Commit is asynchronous; the real install status arrives later at
                // InstallResultReceiver, so true only means the commit was issued.
                true
            }
        } catch (e: Throwable) {
            Log.e(TAG, "installViaPackageInstaller threw", e)
            // Abandoning is best effort; a second failure here is ignored so the method still
            // returns false.
            try { installer.abandonSession(sessionId) } catch (_: Throwable) {}
            false
        }
    }

    private fun writeApkToSession(
        session: PackageInstaller.Session,
        sessionFileName: String,
        apkPath: String,
    ): Boolean {
        val apkFile = File(apkPath)
        return try {
            // An unreadable path returns false before any stream opens, so the caller abandons the
            // session without a partial entry.
            if (!apkFile.canRead()) {
                Log.e(
                    TAG,
                    "writeApkToSession: cannot read $apkPath (permissions?)",
                )
                return false
            }
            FileInputStream(apkFile).use { input ->
                // openWrite + fsync para garantir durabilidade antes do commit.
                session.openWrite(sessionFileName, 0, apkFile.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            Log.d(TAG, "writeApkToSession: $sessionFileName (${apkFile.length()} bytes) OK")
            true
        } catch (e: Throwable) {
            Log.e(TAG, "writeApkToSession($sessionFileName, $apkPath) threw", e)
            false
        }
    }

    companion object {
        private const val TAG = "A/HarborDpc/WorkOp"
        private const val INSTALL_ACTION = "android.intent.action.INSTALL_PACKAGE"
    }
}
