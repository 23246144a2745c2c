package channel

import messaging.MethodCall
import messaging.MethodResult

/**
 * Handles a method call from Dart and answers it through result.
 */
interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
