/* Stand-in for Flutter's MethodChannel: a named channel on a [BinaryMessenger] stand-in. */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setNativeHandler(name, handler)

    /**
     * Flutter encodes the call and answers asynchronously; here the call goes straight to the
     * messenger without a codec.
     */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.invokeDart(name, MethodCall(method, arguments), callback)
}
