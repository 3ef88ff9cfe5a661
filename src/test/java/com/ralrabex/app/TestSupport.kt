package com.ralrabex.app

import android.os.Looper
import com.ralrabex.app.bg.BoxService
import com.ralrabex.app.bg.StandaloneCore
import com.ralrabex.app.bg.VPNService
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A reply to a channel call: its value, or its error code. */
data class Reply(val value: Any?, val error: String? = null)

/** Starts MainActivity as Android does and talks to its engine as the Dart side does. */
class Dart {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val messenger = activity.flutterEngine!!.binaryMessenger

    /** The calls and events (method "event") that the app sent to Dart, as "channel method arguments". */
    val received = ArrayList<String>()

    init {
        messenger.dart = { channel, method, arguments -> received += "$channel $method $arguments" }
    }

    /** Sends a call; the list gets its reply when it comes. */
    fun send(channel: String, method: String, arguments: Any? = null): List<Reply> {
        val reply = ArrayList<Reply>()
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply += Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply += Reply(errorMessage, errorCode) }
            override fun notImplemented() { reply += Reply(null, "notImplemented") }
        })
        return reply
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = send(channel, method, arguments)
        waitFor { reply.isNotEmpty() }
        return reply.single()
    }
}

/** Runs the main looper until [condition] holds, while worker threads do their part. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met within $timeoutMs ms")
}

/** Stops the VPN and the standalone core that a test left running and forgets the paths, as a new process would. */
fun resetVpn() {
    BoxService.stop()
    waitFor { !BoxService.running && !BoxService.tearingDown }
    StandaloneCore.stop()
    BoxService.basePath = ""
    BoxService.workingDir = ""
    BoxService.tempDir = ""
    BoxService.headlessStartRequested = false
}

/** Runs the VPN service that the app asked Android to start. */
fun runStartedService(): VPNService {
    val intent = shadowOf(Application.application).nextStartedService
    assertEquals(VPNService::class.java.name, intent.component!!.className)
    return Robolectric.buildService(VPNService::class.java, intent).create().startCommand(0, 1).get()
}
