/*
 * Stand-in for the proxy core's libbox bindings (a whole engine that no registry serves): called
 * members only, and the platform interface that the core calls back.
 */
package com.ralrabex.core.libbox

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream

object Libbox {
    @Volatile var memoryLimited = false
        private set

    /** The core's stderr goes to [path] (here: this process's System.err). */
    @JvmStatic
    fun redirectStderr(path: String) {
        File(path).parentFile?.mkdirs()
        System.setErr(PrintStream(FileOutputStream(path, true), true))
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
