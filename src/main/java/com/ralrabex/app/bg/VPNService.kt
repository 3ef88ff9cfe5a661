/*
 * Hands the service lifecycle to a BoxService and, as the core's platform interface, builds the
 * tun the core asks for. BoxService gets the descriptor, and the core gets its raw number.
 */
package com.ralrabex.app.bg

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import com.ralrabex.core.libbox.Notification
import com.ralrabex.core.libbox.PlatformInterface
import com.ralrabex.core.libbox.TunOptions
import java.net.InetAddress

/** The VPN service: runs a [BoxService] and opens the tun that the core asks for. */
class VPNService : VpnService(), PlatformInterface {
    private val service = BoxService(this, this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = service.onStartCommand()

    /**
     * VpnService answers its own bind action, and other intents fall through to BoxService.
     */
    override fun onBind(intent: Intent): IBinder? = super.onBind(intent) ?: service.onBind(intent)

    override fun onDestroy() {
        service.onDestroy()
        super.onDestroy()
    }

    override fun onRevoke() = service.onRevoke()

    override fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) error("android: missing vpn permission")
        val builder = Builder().setSession("RalraBex").setMtu(options.mtu)
        for (address in options.addresses) {
            val (ip, prefix) = address.split("/")
            builder.addAddress(InetAddress.getByName(ip), prefix.toInt())
        }
        // Only an IPv4 default route is added.
        if (options.autoRoute) builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val tun = builder.establish() ?: error("android: the application is not prepared or is revoked")
        service.fileDescriptor = tun
        return tun.fd
    }

    override fun sendNotification(notification: Notification) = service.sendNotification(notification)
}
