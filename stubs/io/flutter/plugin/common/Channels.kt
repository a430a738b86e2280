// Stand-in for the Flutter engine's channel classes (no registry here serves the embedding). It has only
// what the project calls, plus the Dart side's part that tests use: invokeMethod and listen on the
// messenger. Messages pass unencoded.
package io.flutter.plugin.common

/** Holds each channel's handler, as the engine does, and calls them as the Dart side would. */
class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(name) else methodHandlers[name] = handler
    }

    internal fun setStreamHandler(name: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(name) else streamHandlers[name] = handler
    }

    /** The Dart side's call: the channel's handler answers through [result]; no handler, notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** The Dart side's listen: the channel's stream handler gets [sink]. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
