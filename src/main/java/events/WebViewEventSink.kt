package events

import android.util.Log
import webview.FlutterError

object WebViewEventSink {
    // Dart's error reply to a WebViewClient event goes to the log
    fun sendError(error: FlutterError) {
        Log.e("WebViewEventSink", "${error.code}: ${error.message} ${error.details}")
    }
}
