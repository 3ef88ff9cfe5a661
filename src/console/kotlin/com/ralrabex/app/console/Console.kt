/*
 * The start: runs MainActivity under Robolectric (the Android host here) and does the Dart side's
 * part. It reads channel calls, one a line as `CHANNEL METHOD [JSON arguments]`, from the file
 * named by -Dcalls (stdin by default), sends each through the engine's messenger and prints each
 * reply or error ("->", "!!") and every call or event that the app sends back to Dart ("<-").
 * It also plays the phone (phone.Device) and its user, with the channel `android`: `result OK` or
 * `result CANCELED` answers the newest activity started for a result, `install`, `country` and
 * `hotspot` take JSON, `tile` shows the Quick Settings tile and `tile click` taps it. `core start
 * CONFIG` starts the core with a config, as Dart does over the core's gRPC.
 */
package com.ralrabex.app.console

import android.app.Activity
import android.content.Intent
import com.ralrabex.app.MainActivity
import com.ralrabex.app.bg.VpnTileService
import com.ralrabex.core.mobile.Mobile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import phone.Device

fun main() {
    val result = JUnitCore.runClasses(Console::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Console {
    /** Activities outside the app that wait for a result, newest last. */
    private val waiting = ArrayList<Intent>()
    private lateinit var activity: MainActivity
    private val tile by lazy { Robolectric.buildService(VpnTileService::class.java).create().get() }

    @Test
    fun run() {
        Device.setUp()
        Device.show = { println("<- $it") }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.running = activity
        val messenger = activity.flutterEngine!!.binaryMessenger
        messenger.dart = { channel, method, arguments -> println("<- $channel $method ${toJson(arguments)}") }
        File(System.getProperty("calls") ?: "/dev/stdin").forEachLine { line ->
            val parts = line.trim().split(Regex("\\s+"), 3)
            if (parts.size < 2 || parts[0].startsWith("#")) return@forEachLine
            println(line.trim())
            val rest = parts.getOrNull(2).orEmpty()
            when (parts[0]) {
                "android" -> android(parts[1], rest)
                "core" -> {
                    // Dart's gRPC client waits until the core that the VPN service starts is up.
                    await { Mobile.options != null }
                    println(runCatching { Mobile.start(rest, "") }.fold({ "-> null" }, { "!! ${it.message}" }))
                }
                else -> send(messenger, parts[0], parts[1], if (rest.isEmpty()) null else fromJson(JSONTokener(rest).nextValue()))
            }
            runHost()
        }
    }

    /** Sends a call and waits for its reply, or until it waits on an activity's result, which the reply then follows. */
    private fun send(messenger: BinaryMessenger, channel: String, method: String, arguments: Any?) {
        var answered = false
        val waited = waiting.size
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply("-> ${toJson(result)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply("!! $errorCode: $errorMessage")
            override fun notImplemented() = reply("!! not implemented")
            private fun reply(text: String) {
                println(text)
                answered = true
            }
        })
        if (!await { answered || waiting.size > waited }) println("!! no reply within ${TIMEOUT_MS / 1000} s")
    }

    /** Runs the phone until [condition] holds or the time is up; tells which. */
    private fun await(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            runHost()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The phone and its user. */
    private fun android(command: String, rest: String) {
        val json = if (rest.startsWith("{")) JSONObject(rest) else JSONObject()
        when (command) {
            "result" -> {
                val request = waiting.removeLastOrNull() ?: return println("!! no activity waits for a result")
                Device.answer(activity, request, if (rest == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED)
            }
            "install" -> Device.install(
                json.getString("packageName"), json.optString("label", json.getString("packageName")),
                json.optBoolean("system"), json.optBoolean("launcher", true),
            )
            "country" -> Device.country(json.optString("network").ifEmpty { null }, json.optString("sim").ifEmpty { null })
            "hotspot" -> Device.hotspot(json.getBoolean("enabled"))
            "tile" -> {
                tile.onStartListening()
                if (rest == "click") {
                    tile.onClick()
                    runHost()
                }
                val qs = tile.qsTile
                val state = listOf("unavailable", "inactive", "active")[qs.state]
                println("<- tile $state: ${qs.label}${qs.subtitle?.let { ", $it" }.orEmpty()}")
            }
            else -> println("!! unknown android command $command")
        }
    }

    /** Runs what the app started; prints the activities outside it, and keeps those that wait for a result. */
    private fun runHost() = Device.run { intent, forResult ->
        println("<- started activity ${intent.action ?: intent.component?.flattenToShortString()}${if (forResult) " for result" else ""}")
        if (forResult) waiting += intent
    }

    /** The JSON of [value], with long strings (icons) cut short. */
    private fun toJson(value: Any?): String = (JSONObject.wrap(value)?.toString() ?: "null")
        .replace(Regex("\"([^\"]{40})[^\"]{40,}\"")) { "\"${it.groupValues[1]}...\"" }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private companion object {
        const val TIMEOUT_MS = 40_000L
    }
}
