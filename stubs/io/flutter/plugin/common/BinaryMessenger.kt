/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here): there is no Dart
 * VM, so it routes method calls in memory. Native handlers register per channel; whoever plays the
 * Dart side sends calls to them with [sendFromDart], and sees in [sentToDart] (or answers through
 * [setDartHandler]) what native code invokes on a channel.
 */
package io.flutter.plugin.common

import java.util.concurrent.CopyOnWriteArrayList

open class BinaryMessenger {
    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Every call native code invoked towards Dart, as (channel name, call), oldest first. */
    val sentToDart = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    fun setNativeHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    /** Lets the Dart side answer the calls native code invokes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        sentToDart.add(channel to call)
        val handler = dartHandlers[channel]
        if (handler == null) callback?.notImplemented() else handler.onMethodCall(call, callback ?: IgnoredResult)
    }

    /** Plays Dart: delivers the call to the channel's native handler; false when none is set. */
    fun sendFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = nativeHandlers[channel] ?: return false
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }

    private object IgnoredResult : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
