/*
 * Drives MainActivity's VPN, isolation, hotspot and haptic channels through the Dart helper. The
 * hotspot state is read, streamed and cancelled while the phone's hotspot flag and the Wi-Fi AP
 * broadcasts change. Each haptic type or style is matched to the constant that the decor view last
 * performed.
 */
package com.ralrabex.app

import android.content.Intent
import android.view.HapticFeedbackConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.Device

@RunWith(RobolectricTestRunner::class)
class HotspotHapticTest {
    private val dart = Dart()
    private val hotspot get() = Device.hotspot()

    @Test
    fun fourChannelsAnswerThroughMainActivity() {
        assertEquals(Reply(false), dart.call("com.ralrabex.app/vpn", "isRunning"))
        assertEquals(Reply(35), dart.call("com.ralrabex.app/isolation", "androidSdkInt"))
        assertEquals(Reply(false), dart.call(HOTSPOT, "isHotspotEnabled"))
        assertEquals(Reply(true), dart.call(HAPTIC, "impact", mapOf("style" to "rigid")))
    }

    @Test
    fun hotspotStateIsAnsweredAndStreamedFromBroadcastsAndPolling() {
        hotspot.enabled = true
        assertEquals(Reply(true), dart.call(HOTSPOT, "isHotspotEnabled"))
        assertNull(dart.call(HOTSPOT, "getGatewayIp").error)
        // listen answers null, and the states then arrive as "event" calls on the state channel.
        assertEquals(Reply(null), dart.call(STATE, "listen"))
        val broadcast = { state: Int ->
            Application.application.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state))
        }
        broadcast(11)
        hotspot.enabled = false
        // Three events are expected within 7 s: true, then false twice. So a false is sent again
        // even when it repeats the one before.
        waitFor(7_000) { dart.received.size == 3 }
        assertEquals(listOf("$STATE event true", "$STATE event false", "$STATE event false"), dart.received)
        dart.call(STATE, "cancel")
        // After cancel, neither a broadcast nor a flag change may add events. The 5.5 s sleep
        // gives polling time to run, and waitFor { true } idles the main looper once to run what
        // was posted.
        broadcast(13)
        hotspot.enabled = true
        Thread.sleep(5_500)
        waitFor { true }
        assertEquals(3, dart.received.size)
    }

    @Test
    fun hapticsPlayTheConstantForTheTypeOrStyle() {
        val view = dart.activity.window.decorView
        for ((method, arguments, constant) in listOf(
            Triple("notification", mapOf("type" to "success"), HapticFeedbackConstants.CONFIRM),
            Triple("notification", mapOf("type" to "error"), HapticFeedbackConstants.REJECT),
            Triple("impact", mapOf("style" to "soft"), HapticFeedbackConstants.CLOCK_TICK),
            Triple("impact", mapOf("style" to "medium"), HapticFeedbackConstants.CONTEXT_CLICK),
            Triple("impact", null, HapticFeedbackConstants.LONG_PRESS),
        )) {
            assertEquals(Reply(true), dart.call(HAPTIC, method, arguments))
            assertEquals(constant, shadowOf(view).lastHapticFeedbackPerformed())
        }
        assertEquals("notImplemented", dart.call(HAPTIC, "selection").error)
        dart.controller.pause().stop().destroy()
        // A handler never attached to an activity answers an impact with false rather than with an
        // error.
        val handler = HapticMethodHandler()
        var reply: Any? = null
        handler.onMethodCall(io.flutter.plugin.common.MethodCall("impact", null), object : io.flutter.plugin.common.MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals(false, reply)
    }

    private companion object {
        const val HOTSPOT = "ralrabex/hotspot"
        const val STATE = "ralrabex/hotspot_state"
        const val HAPTIC = "com.ralrabex.app/haptic"
    }
}
