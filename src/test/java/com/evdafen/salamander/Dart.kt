/*
 * Acts as the Dart side of the channels for tests. call invokes a method through the messenger and
 * returns a Reply; the messenger calls the handler directly, so a handler that answers at once has
 * filled the Reply by the time call returns. listen gathers the maps a stream handler sends, and
 * createView asks the controller for a player view.
 */
package com.evdafen.salamander

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList

// The Dart side in the tests: calls a channel method and keeps its reply, and listens on an event channel

class Reply : MethodChannel.Result {
    /**
     * value holds a success result, and code holds an error code or notImplemented; a null code
     * means no error was reported.
     */
    var value: Any? = null
    var code: String? = null
    override fun success(result: Any?) { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode }
    override fun notImplemented() { code = "notImplemented" }
}

fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also {
        flutterEngine.dartExecutor.binaryMessenger.invokeMethod("com.evdafen.salamander/$channel", method, arguments, it)
    }

fun MainActivity.listen(channel: String): List<Map<*, *>> {
    // A CopyOnWriteArrayList lets the test iterate the events while more are still being added.
    val events = CopyOnWriteArrayList<Map<*, *>>()
    flutterEngine.dartExecutor.binaryMessenger.listen("com.evdafen.salamander/$channel", object : EventChannel.EventSink {
        // Each event must be a map; any other value throws a ClassCastException here.
        override fun success(event: Any?) { events.add(event as Map<*, *>) }
    })
    return events
}

fun MainActivity.createView(args: Any?) =
    flutterEngine.platformViewsController.createView("com.evdafen.salamander/clearkey_player", args)
