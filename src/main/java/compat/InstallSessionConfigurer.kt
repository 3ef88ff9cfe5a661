package compat

import android.content.pm.PackageInstaller
import android.content.pm.PackageManager

/** Settings of an install session that exist from API 26. */
object InstallSessionConfigurer {
    fun configure(params: PackageInstaller.SessionParams) {
        params.setInstallReason(PackageManager.INSTALL_REASON_USER)
    }
}
