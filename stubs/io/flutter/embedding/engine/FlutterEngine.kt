// Stand-in for the Flutter engine, which no registry here serves: a messenger between the app and the
// Dart side in one process, with no Dart VM. The app sets its handlers on channel names and sends
// messages to Dart; the Dart side (the example and the tests) invokes methods, sends messages and sets
// its own handlers.
package io.flutter.embedding.engine

import channel.MethodCallHandler
import channel.PigeonHandler
import channel.PigeonMessageHandler
import messaging.MethodCall
import messaging.MethodResult

class FlutterEngine {
    private val methodCallHandlers = HashMap<String, MethodCallHandler>()
    private val messageHandlers = HashMap<String, PigeonMessageHandler>()
    private val dartHandlers = HashMap<String, (Any?) -> Any?>()

    fun setMethodCallHandler(channel: String, handler: MethodCallHandler) {
        methodCallHandlers[channel] = handler
    }

    fun setMessageHandler(channel: String, handler: PigeonMessageHandler) {
        messageHandlers[channel] = handler
    }

    // The app sends to Dart; with no Dart handler on the channel the reply is null
    fun send(channel: String, message: Any?, reply: PigeonHandler) {
        reply.onReply(dartHandlers[channel]?.invoke(message))
    }

    // Dart's side: the answer is [value] on success, [code, message, details] on error, and null
    // when the method is not implemented or the channel has no handler
    fun invokeMethod(channel: String, method: String, arguments: Any?, answer: (List<Any?>?) -> Unit) {
        val handler = methodCallHandlers[channel] ?: return answer(null)
        handler.onMethodCall(MethodCall(method, arguments), object : MethodResult {
            override fun success(result: Any?) = answer(listOf(result))
            override fun error(code: String, message: String?, details: Any?) = answer(listOf(code, message, details))
            override fun notImplemented() = answer(null)
        })
    }

    fun sendMessage(channel: String, message: Any?, answer: (Any?) -> Unit) {
        val handler = messageHandlers[channel] ?: return answer(null)
        handler.handle(message, MethodCall(null, message, answer))
    }

    fun setDartHandler(channel: String, handler: (Any?) -> Any?) {
        dartHandlers[channel] = handler
    }
}
