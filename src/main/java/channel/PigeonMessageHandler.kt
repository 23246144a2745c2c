package channel

import messaging.MethodCall

/**
 * Handles a message from Dart and answers it through reply.
 */
interface PigeonMessageHandler {
    fun handle(message: Any?, reply: MethodCall)
}
