/*
 * The start: runs MainActivity under Robolectric (the Android host here) and does the Dart side's
 * part. It reads channel calls, one a line as `CHANNEL METHOD [JSON arguments]`, from the file
 * named by -Dcalls (stdin by default), sends each through the engine's messenger and prints each
 * reply or error ("->", "!!") and every call or event that the app sends back to Dart ("<-").
 * Services and activities of this app that Robolectric only records as started are run here, as
 * Android would run them; other started activities are printed.
 */
package com.ralrabex.app.console

import android.app.Activity
import android.app.Service
import android.os.Looper
import com.ralrabex.app.MainActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main() {
    val result = JUnitCore.runClasses(Console::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.binaryMessenger
        messenger.dart = { channel, method, arguments -> println("<- $channel $method ${toJson(arguments)}") }
        File(System.getProperty("calls") ?: "/dev/stdin").forEachLine { line ->
            val parts = line.trim().split(Regex("\\s+"), 3)
            if (parts.size < 2 || parts[0].startsWith("#")) return@forEachLine
            val arguments = parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
            var answered = false
            messenger.send(parts[0], parts[1], arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = reply("-> ${toJson(result)}")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply("!! $errorCode: $errorMessage")
                override fun notImplemented() = reply("!! not implemented")
                private fun reply(text: String) {
                    println(text)
                    answered = true
                }
            })
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            do {
                runHost()
                if (!answered) Thread.sleep(20)
            } while (!answered && System.currentTimeMillis() < deadline)
            if (!answered) println("!! no reply within ${TIMEOUT_MS / 1000} s")
            runHost()
        }
    }

    /** Runs the main looper, and the services and activities of this app that were started. */
    private fun runHost() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            if (target?.packageName == app.packageName) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(target.name) as Class<out Activity>
                Robolectric.buildActivity(type, intent).setup()
            } else {
                println("<- started activity ${intent.action ?: intent.component}")
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toJson(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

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
