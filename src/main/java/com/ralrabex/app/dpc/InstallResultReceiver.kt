/*
 * Handles the status broadcast sent when a PackageInstaller session is committed, keyed by the
 * package name in its extras. When the system needs the user to confirm, it posts a
 * high-importance notification whose tap launches the system confirmation intent, instead of
 * starting an activity from the receiver. Success or any other status removes that notification.
 * The notification id and the PendingIntent request code are both the hash of the package name, so
 * each package has one confirmation slot that a later result clears.
 */
package com.ralrabex.app.dpc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Получает результат коммита PackageInstaller-сессии. При STATUS_PENDING_USER_ACTION
 * показывает уведомление с PendingIntent для подтверждения.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // -999 stands in for a missing status extra and lands in the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "result for $pkg: status=$status msg=$msg")
        
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Вместо startActivity() — нотификация с подтверждением.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // EXTRA_INTENT carries the system intent that asks the user to approve the
                // install; without it there is nothing to show, so only a warning is logged.
                if (confirm != null) {
                    showConfirmNotification(ctx, pkg, confirm)
                } else {
                    Log.w(TAG, "STATUS_PENDING_USER_ACTION без EXTRA_INTENT")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "install $pkg: SUCCESS")
                // Uses the same package hash as the notification id, so a confirmation still on
                // screen disappears once the install has settled.
                cancelConfirmNotification(ctx, pkg)
            }
            else -> {
                Log.w(TAG, "install $pkg: failure status=$status msg=$msg")
                cancelConfirmNotification(ctx, pkg)
            }
        }
    }

    private fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist from API 26 only; the channel is created only when it is missing, so
            // later calls leave it untouched.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH,
                    ),
                )
            }
        }
    }

    private fun showConfirmNotification(ctx: Context, pkg: String?, confirmIntent: Intent) {
        ensureChannel(ctx)
        // A receiver context has no task, so the confirmation activity needs NEW_TASK to launch.
        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the package hash, so each package gets its own PendingIntent, and
        // UPDATE_CURRENT replaces the extras of an earlier one for the same package. A null
        // package maps to the hash of the empty string, which is 0. API 31 and later require an
        // explicit mutability flag, and here it is mutable.
        val pi = PendingIntent.getActivity(
            ctx,
            pkg.orEmpty().hashCode(),
            confirmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
        )
        // This fallback word fills the text when the broadcast carried no package name.
        val label = pkg ?: "приложения"
        // The channel id constructor exists from API 26 only.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(ctx, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(ctx)
        }
        val notif = builder
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Подтвердите изоляцию")
            .setContentText("Тапните, чтобы установить $label в Защищённую среду")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(pkg.orEmpty().hashCode(), notif)
        Log.i(TAG, "notification posted for $pkg")
    }

    private fun cancelConfirmNotification(ctx: Context, pkg: String?) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(pkg.orEmpty().hashCode())
    }

    companion object {
        private const val TAG = "A/RalrabexDpc/Install"
        private const val CHANNEL_ID = "ralrabex_dpc_install"
        private const val CHANNEL_NAME = "Изоляция приложений"
    }
}
