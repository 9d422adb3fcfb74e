// Stand-in for Flutter's embedding API (not served by any registry): only what the plugin and its host use.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/** Routes a method call sent on a channel name to the handler set for that name. */
class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call as the Dart side would; a channel without a handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
