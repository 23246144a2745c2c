package messaging

/**
 * A method call from Dart, or a message on its way in: reply sends a value back to the sender.
 */
class MethodCall(val method: String?, val arguments: Any?, private val replier: (Any?) -> Unit = {}) {

    // The argument under key when the arguments are a map, else null
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    fun reply(value: Any?) = replier(value)
}
