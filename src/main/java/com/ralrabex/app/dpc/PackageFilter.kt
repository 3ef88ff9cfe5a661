package com.ralrabex.app.dpc

import android.content.pm.ApplicationInfo

/** Keeps the installed applications of a list, other than [ownPackage]; answers a completed future. */
class PackageFilter(private val ownPackage: String) {
    operator fun invoke(input: Any?): Any? =
        h0.k_2(
            (input as List<*>).filterIsInstance<ApplicationInfo>()
                .filter { it.packageName != ownPackage && RalrabexDpcManager.hasInstalledFlag(it) },
        )
}
