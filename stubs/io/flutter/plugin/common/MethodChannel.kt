// Stand-in for Flutter's platform channels (MethodChannel, MethodCall, BinaryMessenger). There is
// no codec and no Dart: whoever plays the Dart side sends a MethodCall object through the
// messenger, which hands it to the handler set on that channel's name, as Flutter does.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Delivers a call from the Dart side; a channel with no handler answers not implemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // A handler that throws lets the exception reach the sender here, whereas Flutter's
        // channel catches it and answers an error with code "error".
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
