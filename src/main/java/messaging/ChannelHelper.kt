package messaging

import android.util.Log
import webview.FlutterError

/**
 * Passes a channel's failure on: to the caller's callback, or to the log.
 */
object ChannelHelper {
    fun replyWithError(error: FlutterError, api: String, callback: (Result<Unit>) -> Unit) {
        Log.e(api, "${error.code}: ${error.message}")
        callback(Result.failure(error))
    }

    fun sendChannelError(code: String, message: String, details: String, api: String, callback: (Result<Unit>) -> Unit) =
        replyWithError(FlutterError(code, message, details), api, callback)

    fun logChannelError(code: String, message: String, details: String) {
        Log.e("ChannelHelper", "$code: $message $details")
    }
}
