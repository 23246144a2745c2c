package webview

import android.content.Context
import android.webkit.WebView

/**
 * A WebView that Dart shares through the InstanceManager.
 */
class PlatformWebView(context: Context) : WebView(context)
