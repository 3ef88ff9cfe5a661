/*
 * Backs a Quick Settings tile for the tunnel. onStartListening and requestUpdate redraw the tile
 * from the shared BoxService flags and a label kept in the quick_tile preferences. onClick reads
 * the same flags to choose between stopping, opening the app, and a headless start of VPNService.
 * openApp is the fallback for every case the tile cannot finish by itself, and it unlocks the
 * device first when the keyguard is showing. saveLabel stores the preference and then asks the
 * system to rebind the tile so the new label appears.
 */
package com.ralrabex.app.bg

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.ralrabex.app.Application
import com.ralrabex.app.MainActivity

/**
 * Quick Settings tile. Tap toggles the tunnel via [BoxService]; the app is opened only when
 * VPN consent is missing, a start/stop is in progress or the headless start fails.
 */
class VpnTileService : TileService() {

    /**
     * Collapses the shade and brings MainActivity forward. NEW_TASK is needed because a service
     * has no task to launch into, and REORDER_TO_FRONT reuses a running instance instead of
     * stacking a new one.
     */
    private fun openApp() {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The launch is wrapped in a lambda so the same code can run either directly or as the
        // callback of unlockAndRun.
        val app: () -> Unit = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the launch goes through an immutable PendingIntent instead of the
                // Intent overload, which is kept only for older releases under a deprecation
                // suppression.
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        }
        // On a locked device the launch waits until the user unlocks; otherwise it runs at once.
        if (isLocked) unlockAndRun { app() } else app()
    }

    private fun updateTile() {
        // Returns without drawing when qsTile is null.
        val qs = qsTile ?: return
        // The state mirrors only tunUp, so a start or stop that is still in progress shows as
        // inactive.
        qs.state = if (BoxService.tunUp) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        val label = savedLabel()
        // The subtitle field exists from API 29. There the label stays the app name and a custom
        // saved label goes underneath. For example, a saved "Home" gives label RalraBex and
        // subtitle Home, while no saved label gives no subtitle. Older releases show the saved
        // label alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            qs.label = APP_NAME
            qs.subtitle = if (label == APP_NAME) null else label
        } else {
            qs.label = label
        }
        qs.updateTile()
    }

    override fun onClick() {
        super.onClick()
        // The cases are checked in order: a tunnel that is up is stopped; a start or teardown
        // already in flight opens the app so no second start is issued; otherwise a headless start
        // is tried.
        when {
            BoxService.tunUp -> {
                BoxService.stop()
                // The tile is flipped to inactive immediately rather than waiting for the next
                // listening refresh.
                qsTile?.let { it.state = Tile.STATE_INACTIVE; it.updateTile() }
            }

            BoxService.running || BoxService.tearingDown -> {
                // already toggling; open UI instead of double-start
                openApp()
            }

            else -> {
                // A non-null result from prepare means VPN consent has not been granted. The
                // consent dialog needs an activity, so the app is opened instead of starting the
                // service.
                if (VpnService.prepare(this) != null) {
                    openApp()
                    return
                }
                try {
                    // The flag is set before the start call and cleared again in the catch, so a
                    // failed start does not leave the request flag behind.
                    BoxService.headlessStartRequested = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(Intent(this, VPNService::class.java))
                    } else {
                        startService(Intent(this, VPNService::class.java))
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "tile start failed, opening app", e)
                    BoxService.headlessStartRequested = false
                    openApp()
                }
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    companion object {
        private const val TAG = "A/VpnTile"
        private const val PREFS = "quick_tile"
        private const val KEY_LABEL = "label"
        private const val APP_NAME = "RalraBex"

        /**
         * A blank or missing saved label falls back to APP_NAME, so updateTile always has a
         * non-empty label to show.
         */
        private fun savedLabel(): String {
            val prefs = Application.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return prefs.getString(KEY_LABEL, null)?.takeIf { it.isNotBlank() } ?: APP_NAME
        }

        fun saveLabel(label: String) {
            Application.application
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LABEL, label)
                .apply()
            // Saving does not redraw the tile by itself. Requesting the listening state makes the
            // system call onStartListening, which reads the new value.
            requestUpdate()
        }

        fun requestUpdate() {
            try {
                TileService.requestListeningState(
                    Application.application,
                    ComponentName(Application.application, VpnTileService::class.java),
                )
            } catch (e: Exception) {
                // Failures are only logged at debug level, and the caller carries on without a
                // refresh.
                Log.d(TAG, "requestListeningState: ${e.message}")
            }
        }
    }
}
