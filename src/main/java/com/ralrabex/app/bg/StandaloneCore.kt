package com.ralrabex.app.bg

import com.ralrabex.core.mobile.Mobile
import com.ralrabex.core.mobile.SetupOptions

/** Runs the core without a tun while the VPN is off; the VPN takes the core over when it starts. */
object StandaloneCore {
    @Volatile var running = false
        private set
    private var mode = 0L

    @Synchronized
    fun start(basePath: String, workingDir: String, tempDir: String, config: String) {
        stop()
        val options = SetupOptions()
        options.basePath = basePath
        options.workingDir = workingDir
        options.tempDir = tempDir
        options.fixAndroidStack = Bugs.fixAndroidStack
        options.mode = BoxService.grpcMode
        options.listen = BoxService.listenAddress
        options.debug = BoxService.debug
        Mobile.setup(options, null)
        Mobile.start(config, "")
        mode = options.mode
        running = true
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        Mobile.stop()
        Mobile.close(mode)
    }

    /** Stops a running standalone core before the VPN sets the core up. */
    fun releaseForVpn() = stop()
}
