package com.ralrabex.app

/** Sort keys for installed-app entries (packageName, appLabel): this app first, then by label. */
object InstalledAppsHandler {
    fun ownAppSortKey(app: Map<String, Any?>): Boolean = app["packageName"] != Application.application.packageName

    fun labelSortKey(app: Map<String, Any?>): String = (app["appLabel"] as? String ?: "").lowercase()
}
