package channel

import messaging.MethodCall
import messaging.MethodResult

/**
 * Handles a method call from Dart and answers it through result.
 */
interface PigeonViewFilter {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
