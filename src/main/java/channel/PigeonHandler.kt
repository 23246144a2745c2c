package channel

/**
 * Receives Dart's reply to a message that this side sent.
 */
interface PigeonHandler {
    fun onReply(reply: Any?)
}
