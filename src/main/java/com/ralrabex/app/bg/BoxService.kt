package com.ralrabex.app.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ralrabex.app.Application
import com.ralrabex.app.MainActivity
import com.ralrabex.app.R
import com.ralrabex.core.libbox.Libbox
import com.ralrabex.core.libbox.Notification
import com.ralrabex.core.libbox.PlatformInterface
import com.ralrabex.core.mobile.Mobile
import com.ralrabex.core.mobile.SetupOptions
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BoxService(
    private val service: Service,
    private val platformInterface: PlatformInterface,
) {
    companion object {
        private const val TAG = "A/BoxService"
        private const val NOTIFICATION_CHANNEL = "ralrabex-vpn"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_CLOSE = "com.ralrabex.app.SERVICE_CLOSE"

        @Volatile var running = false
            private set
        /**
         * The stderr redirect is kept per process, not per service instance, because this flag
         * lives in the companion.
         */
        private var initializedOnce = false

        // Core setup options; restored from the "box_config" preferences on an always-on start.
        @Volatile var basePath: String = ""
        @Volatile var workingDir: String = ""
        @Volatile var tempDir: String = ""
        @Volatile var listenAddress: String = "127.0.0.1:18078"
        @Volatile var grpcMode: Long = 4L
        @Volatile var debug: Boolean = false

        // Set to have the next start replay the last profile without any UI.
        @Volatile var headlessStartRequested: Boolean = false

        // True from the start of stopService until the service has stopped itself.
        @Volatile var tearingDown: Boolean = false
            private set

        // True while a TUN file descriptor is held.
        @Volatile var tunUp: Boolean = false
            private set

        fun stop() {
            Application.application.sendBroadcast(
                Intent(ACTION_CLOSE).setPackage(Application.application.packageName),
            )
        }
    }

    var fileDescriptor: ParcelFileDescriptor? = null
        set(value) {
            field = value
            // Keep the tun bring-up observable so the tile reflects reality.
            tunUp = value != null
            VpnTileService.requestUpdate()
        }

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopService()
        }
    }
    private var receiverRegistered = false

    fun sendNotification(notification: Notification) {
        // Notifications from the core are not shown.
    }

    /**
     * After the first successful call, later starts in the same process skip the stderr redirect.
     */
    private fun initializeOnce() {
        if (initializedOnce) return
        // Send the core's native stderr to a log file in the working directory.
        Libbox.redirectStderr(File(workingDir, "stderr.log").path)
        initializedOnce = true
    }

    private fun showForeground() {
        // Notification channels exist only from API 26, so older levels skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Application.notification.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL, "RalraBex", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val contentIntent = PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = PendingIntent.getBroadcast(
            service,
            0,
            Intent(ACTION_CLOSE).setPackage(Application.application.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_logo)
            .setContentTitle("RalraBex")
            .setContentText(service.getString(R.string.status_started))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(NotificationCompat.Action(0, service.getString(R.string.stop), stopIntent))
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
        VpnTileService.requestUpdate()
    }

    internal fun onStartCommand(): Int {
        // Consume the request up front so it applies to this start only.
        var headlessStart = headlessStartRequested
        headlessStartRequested = false
        // A second start while running changes nothing and keeps the service sticky. The headless
        // request has already been cleared above, so it does not carry over to a later start.
        if (running) return Service.START_STICKY
        // A start during the last session's teardown is dropped, since that teardown ends in
        // stopSelf. The notification still goes up, as a foreground start requires; it goes with
        // the service.
        if (tearingDown) {
            showForeground()
            return Service.START_NOT_STICKY
        }

        // An always-on start arrives without a configured path: restore the saved
        // config from prefs and replay the last profile; without one, stop self.
        if (basePath.isEmpty()) {
            val prefs = Application.application.getSharedPreferences(
                "box_config",
                Context.MODE_PRIVATE,
            )
            // These defaults match the initial values of the companion fields.
            basePath = prefs.getString("base_path", "") ?: ""
            workingDir = prefs.getString("working_dir", "") ?: ""
            tempDir = prefs.getString("temp_dir", "") ?: ""
            listenAddress = prefs.getString("listen_address", "127.0.0.1:18078") ?: "127.0.0.1:18078"
            grpcMode = prefs.getLong("grpc_mode", 4L)
            debug = prefs.getBoolean("debug", false)
            if (basePath.isEmpty()) {
                Log.w(TAG, "always-on boot but no saved config — stopping self")
                service.stopSelf()
                return Service.START_NOT_STICKY
            }
            Log.d(TAG, "always-on boot: restored config from prefs (basePath=$basePath)")
            headlessStart = true
        }

        running = true
        // The flag keeps the receiver from being registered twice. The close intent is sent with
        // this app's package set, so a not-exported receiver still gets it.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                service,
                closeReceiver,
                IntentFilter(ACTION_CLOSE),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
        // This runs on the calling thread before any background work, so the foreground
        // notification is posted promptly after the start command.
        showForeground()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                initializeOnce()
                StandaloneCore.releaseForVpn()
                DefaultNetworkMonitor.start()
            } catch (e: Exception) {
                Log.e(TAG, "failed to setup libbox", e)
                stopService()
                return@launch
            }
            try {
                Libbox.setMemoryLimit(true)
                val setupOptions = SetupOptions()
                setupOptions.basePath = basePath
                setupOptions.workingDir = workingDir
                setupOptions.tempDir = tempDir
                setupOptions.fixAndroidStack = Bugs.fixAndroidStack
                setupOptions.mode = grpcMode
                setupOptions.listen = listenAddress
                setupOptions.secret = ""
                setupOptions.debug = debug
                Mobile.setup(setupOptions, platformInterface)
                Log.d(TAG, "libbox gRPC server listening on $listenAddress")
                // Mobile.setup can take a while, and stopService may run meanwhile. Its teardown
                // then happens before the server exists, so the server started here would stay up;
                // in that case control falls through to the stop and close calls after this block.
                if (!running) {
                    Log.w(TAG, "setup finished after stop — tearing down orphan server")
                } else {
                    if (headlessStart) {
                        Log.d(TAG, "headless start: replaying last profile from core DB")
                        Mobile.start("", "")
                        // This is checked as soon as Mobile.start returns. A TUN that has not yet
                        // reached the fileDescriptor setter by then counts as none, and the
                        // service stops.
                        if (fileDescriptor == null) {
                            Log.w(TAG, "headless start: replay brought up no TUN — stopping (last-start is not a connect config)")
                            stopService()
                        }
                    }
                    // A stop during the replay may have torn down before its TUN existed; that
                    // TUN is shut down below, with the core.
                    if (running || fileDescriptor == null) return@launch
                }
            } catch (e: Exception) {
                Log.e(TAG, "failed to setup libbox", e)
                stopService()
                return@launch
            }
            // The service was stopped while setup or the replay ran: shut the TUN and server down again.
            try {
                fileDescriptor?.close()
            } catch (_: Exception) {}
            fileDescriptor = null
            try {
                Mobile.stop()
            } catch (_: Exception) {}
            try {
                Mobile.close(grpcMode)
            } catch (_: Exception) {}
        }
        // START_STICKY lets the system restart the service after a kill. In a fresh process the
        // companion fields are back to defaults, so that restart takes the restore-from-prefs path
        // above.
        return Service.START_STICKY
    }

    fun onBind(intent: Intent): IBinder? {
        return null
    }

    fun onDestroy() {
        stopService()
    }

    fun onRevoke() {
        stopService()
    }

    @Synchronized
    private fun stopService() {
        // Every exit path (close broadcast, revoke, destroy, setup failure, headless failure)
        // calls this. The lock and this guard make every call after the first a no-op until the
        // next start.
        if (!running) return
        // Set before anything is torn down so observers can tell stopping from stopped.
        tearingDown = true
        running = false
        headlessStartRequested = false
        VpnTileService.requestUpdate()
        if (receiverRegistered) {
            try {
                service.unregisterReceiver(closeReceiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
        // Removing the notification here, before the slow native teardown, makes the stop visible
        // at once.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        GlobalScope.launch(Dispatchers.IO) {
            // The native teardown may hang; the watchdog makes sure the service still
            // stops after 3 s. finalizeStop does its work only once, whichever of the
            // watchdog and the normal path reaches it first.
            val finalized = AtomicBoolean(false)
            // The watchdog is a child of the teardown coroutine. It is cancelled once teardown
            // returns, and it still fires if a native call below never returns.
            val watchdog = launch {
                delay(3000)
                Log.w(TAG, "teardown watchdog fired (Go teardown hung) — forcing stopSelf")
                finalizeStop(finalized)
            }
            try {
                try {
                    // The TUN descriptor is closed and cleared before the core is stopped. Setting
                    // null also clears tunUp and refreshes the tile.
                    fileDescriptor?.close()
                } catch (_: Exception) {
                }
                fileDescriptor = null
                try {
                    Mobile.stop()
                } catch (e: Exception) {
                    Log.w(TAG, "Mobile.stop", e)
                }
                try {
                    DefaultNetworkMonitor.stop()
                } catch (e: Exception) {
                    Log.w(TAG, "netmon stop", e)
                }
                try {
                    Mobile.close(grpcMode)
                } catch (e: Exception) {
                    Log.w(TAG, "Mobile.close", e)
                }
            } finally {
                // The finally block finalizes the stop even if something outside the inner catches
                // throws.
                watchdog.cancel()
                finalizeStop(finalized)
            }
        }
    }

    // Stops the service and clears tearingDown. Idempotent (AtomicBoolean.compareAndSet).
    private fun finalizeStop(finalized: AtomicBoolean) {
        // The watchdog and the normal path can both reach this. Only the first caller stops the
        // service and clears tearingDown.
        if (!finalized.compareAndSet(false, true)) return
        try {
            service.stopSelf()
        } catch (_: Exception) {
        }
        tearingDown = false
        VpnTileService.requestUpdate()
    }
}
