/*
 * Stand-in for the Flutter embedding's channels (a host program that no registry serves): called
 * members only. The messenger routes a call from the Dart side by channel name to the registered
 * handler and hands back the reply; calls and events that the app sends go to [BinaryMessenger.dart].
 */
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** The Dart side: gets each method call and event (method "event") that the app sends. */
    var dart: (channel: String, method: String, arguments: Any?) -> Unit = { _, _, _ -> }

    fun setMethodHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** A call from the Dart side; an event channel takes "listen" and "cancel" as Flutter's does. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        methodHandlers[channel]?.let { return it.onMethodCall(MethodCall(method, arguments), reply) }
        val stream = streamHandlers[channel]
        when {
            stream == null -> reply.notImplemented()
            method == "listen" -> {
                stream.onListen(arguments, object : EventChannel.EventSink {
                    override fun success(event: Any?) = dart(channel, "event", event)
                })
                reply.success(null)
            }
            method == "cancel" -> {
                stream.onCancel(arguments)
                reply.success(null)
            }
            else -> reply.notImplemented()
        }
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, method, arguments)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
