/*
 * Reports whether this device's Wi-Fi hotspot is on, and the address it serves, to Dart over a
 * method channel and an event channel. Hotspot state comes from a reflective WifiManager call. If
 * that call fails, it falls back to scanning network interfaces for an address with a
 * hotspot-style prefix, and that same scan produces the gateway IP. While a Dart listener is
 * subscribed, changes reach it two ways: from a system broadcast receiver and from a five-second
 * polling timer. Both push through a shared event sink, and unregisterAndClearReceiver tears both
 * down.
 */
package com.ralrabex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.NetworkInterface
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

class HotspotPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var context: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set in onListen and cleared on cancel or detach. The receiver and timer read this field when
     * they fire, so clearing it silences them even before they are torn down.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Timer callbacks run on a background thread. This handler moves sink calls back to the main
     * thread, where Flutter expects channel traffic.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pollingTimer: Timer? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        unregisterAndClearReceiver()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isHotspotEnabled" -> result.success(isHotspotEnabled())
            "getGatewayIp" -> result.success(getHotspotGatewayIp())
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A second onListen would otherwise leave the earlier receiver and timer running alongside
        // the new ones.
        unregisterAndClearReceiver()

        eventSink = events
        // The listener gets the current state at once instead of waiting for the first change.
        events?.success(isHotspotEnabled())

        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Hidden WifiManager hotspot broadcast; state 13 means the access point is enabled
                if (intent?.action == "android.net.wifi.WIFI_AP_STATE_CHANGED") {
                    val enabled = intent.getIntExtra("wifi_state", 0) == 13
                    eventSink?.success(enabled)
                }
            }
        }

        val filter = IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")
        try {
            // The overload taking an export flag exists from API 33 (TIRAMISU). Older versions use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
        } catch (_: SecurityException) {
            // Leaving receiver null makes the cleanup skip unregistering it. The polling below
            // still reports changes on its own.
            receiver = null
        }

        // Only the timer updates this baseline. A change the receiver already sent is sent again
        // when the next poll sees it.
        var lastState = isHotspotEnabled()
        // A daemon timer, so it does not keep the process alive. The first check runs after 5000
        // ms, then every 5000 ms.
        pollingTimer = Timer(true).also { timer ->
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val current = isHotspotEnabled()
                    if (current != lastState) {
                        lastState = current
                        // eventSink is read when the posted block runs, so a poll that lands after
                        // onCancel sends nothing.
                        mainHandler.post { eventSink?.success(current) }
                    }
                }
            }, 5000, 5000)
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        unregisterAndClearReceiver()
    }

    /**
     * Serves cancel, detach and re-listen alike. It is a no-op when nothing is registered, and it
     * swallows the IllegalArgumentException thrown for a receiver that was never registered.
     */
    private fun unregisterAndClearReceiver() {
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        receiver = null
        pollingTimer?.cancel()
        pollingTimer = null
    }

    private fun isHotspotEnabled(): Boolean {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // getDeclaredMethod can throw, and so can invoke or the Boolean cast. Any such
            // exception switches to the gateway check, so the result then means only that a
            // matching address was found.
            val method = WifiManager::class.java.getDeclaredMethod("isWifiApEnabled")
            method.invoke(wm) as Boolean
        } catch (_: Exception) {
            getHotspotGatewayIp() != null
        }
    }

    private fun getHotspotGatewayIp(): String? {
        return try {
            // Returns null when no address matches or when enumeration throws, for example when
            // getNetworkInterfaces returns null.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            // Every interface that is up and matches a name or display-name rule is examined, so a
            // Wi-Fi client interface listed before the hotspot's does not hide it.
            val hotspotInterfaces = interfaces.filter { ni ->
                ni.isUp && (
                    ni.name == "wlan0" ||
                    ni.name == "ap0" ||
                    ni.name == "swlan0" ||
                    ni.displayName.contains("hotspot", ignoreCase = true) ||
                    ni.displayName.contains("ap", ignoreCase = true)
                )
            }
            hotspotInterfaces.flatMap { Collections.list(it.inetAddresses) }.find { inetAddr ->
                !inetAddr.isLoopbackAddress && (
                    inetAddr.hostAddress?.startsWith("192.168.43") == true ||
                    inetAddr.hostAddress?.startsWith("192.168.49") == true ||
                    inetAddr.hostAddress?.startsWith("172.20.10") == true
                )
            }?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val METHOD_CHANNEL = "ralrabex/hotspot"
        const val EVENT_CHANNEL = "ralrabex/hotspot_state"
        const val DEFAULT_HOTSPOT_IP = "192.168.43.1"
    }
}
