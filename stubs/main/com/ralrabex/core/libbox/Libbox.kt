/*
 * Stand-in for the proxy core's libbox bindings (a whole engine that no registry serves): called
 * members only, and the platform interface that the core calls back.
 */
package com.ralrabex.core.libbox

import java.io.File

object Libbox {
    @Volatile var memoryLimited = false
        private set

    /** The file that the core's native stderr goes to; this stand-in has no native code that writes there. */
    @Volatile var stderrLog: File? = null
        private set

    @JvmStatic
    fun redirectStderr(path: String) {
        stderrLog = File(path).apply { parentFile?.mkdirs(); createNewFile() }
    }

    @JvmStatic
    fun setMemoryLimit(enabled: Boolean) {
        memoryLimited = enabled
    }
}

/** What the core asks of the platform: a tun device and notifications. */
interface PlatformInterface {
    /** Opens the tun device and returns its file descriptor. */
    fun openTun(options: TunOptions): Int
    fun sendNotification(notification: Notification)
}

/** The tun inbound of a config: its addresses as "address/prefix", MTU and whether to route all. */
class TunOptions(val addresses: List<String>, val mtu: Int, val autoRoute: Boolean)

class Notification

/** A callback taking no arguments. */
interface Func {
    fun invoke()
}
