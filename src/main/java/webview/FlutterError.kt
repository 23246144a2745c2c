package webview

/**
 * An error that goes to Dart, or comes from it, as code, message and details.
 */
class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()
