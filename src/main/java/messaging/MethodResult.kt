package messaging

/**
 * The answer to a method call: a value, an error, or not implemented.
 */
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
