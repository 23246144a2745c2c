/*
 * Serves Dart's WebViewClient: Dart sets returnValue through its channel, and each page event
 * becomes a message to Dart on that event's WebViewClient channel, sent through the api's
 * PigeonApi.
 */
package webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import collections.ListHelper

/**
 * The WebViewClient that Dart creates: shouldOverrideUrlLoading returns the value Dart set, and the
 * page events go to Dart on the WebViewClient channels.
 */
class ShouldOverrideUrlClient(val api: InstanceManagerApi) : WebViewClient() {
    /**
     * Stays false until Dart sets it, so by default the WebView loads each URL itself rather than
     * leaving it to the app.
     */
    var returnValue = false

    /**
     * The request is not consulted: every URL gets the same answer.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = returnValue

    /**
     * Each event sends the client itself first, then the callback's arguments as given, nulls
     * included. Each event has its own reply type, from 0 to 6.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
        send("onReceivedRequestError", 0, view, request, error)

    override fun onPageFinished(view: WebView?, url: String?) = send("onPageFinished", 1, view, url)

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) =
        send("onReceivedHttpAuthRequest", 2, view, handler, host, realm)

    override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) =
        send("onFormResubmission", 3, view, dontResend, resend)

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) =
        send("onReceivedSslError", 4, view, handler, error)

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) =
        send("onScaleChanged", 5, view, oldScale, newScale)

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) =
        send("doUpdateVisitedHistory", 6, view, url, isReload)

    // The reply handler's type names the event in its error message
    private fun send(event: String, type: Int, vararg args: Any?) =
        api.messenger.send("WebViewClient.$event", ListHelper.of(this, *args), WebViewPigeonHandler(type))
}
