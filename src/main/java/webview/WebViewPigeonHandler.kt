/*
 * Acts as a multi-role handler keyed only by an integer type and holding no other state. It builds
 * empty collections, matches focused views, passes view requests through, answers two channel
 * messages and reports errors from WebViewClient callback replies. Channel messages always get one
 * reply: either a success wrapper or a three-element error list. Callback error triples go to
 * WebViewEventSink, while an unreachable channel is only logged.
 */
package webview

import android.util.Log
import android.view.View
import android.webkit.WebViewClient
import channel.PigeonHandler
import channel.PigeonMessageHandler
import collections.ListHelper
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.internal.ObjectConstructor
import events.WebViewEventSink
import messaging.ChannelHelper
import messaging.MethodCall
import results.ResultWrapper
import viewevents.ViewEventHandler
import viewevents.ViewRequest
import views.ViewFilter
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

class WebViewPigeonHandler(val type: Int) :
    PigeonHandler, PigeonMessageHandler, ViewEventHandler, ViewFilter, ObjectConstructor<Any> {

    // Creates an empty container matching the selected type
    override fun construct(): Any {
        // Codes 11 to 18 give standard containers. Any other code, including 0, yields a Gson
        // LinkedTreeMap whose true argument allows null values.
        return when (type) {
            11 -> LinkedHashMap<Any?, Any?>()
            // TreeMap, TreeSet and ConcurrentSkipListMap use natural ordering, so keys or elements
            // added later must be mutually Comparable. The concurrent maps reject null keys and
            // values.
            12 -> TreeMap<Any?, Any?>()
            13 -> ConcurrentHashMap<Any?, Any?>()
            14 -> ConcurrentSkipListMap<Any?, Any?>()
            15 -> ArrayList<Any?>()
            16 -> LinkedHashSet<Any?>()
            17 -> TreeSet<Any?>()
            18 -> ArrayDeque<Any?>()
            else -> LinkedTreeMap<Any, Any>(true)
        }
    }

    /**
     * hasFocus is true for the focused view and for every ancestor that contains it, so a focused
     * child makes its parents match too.
     */
    override fun matches(view: View): Boolean = view.hasFocus()

    /**
     * Passes the request through unchanged; for a non-null request it never returns null.
     */
    override fun identity(request: ViewRequest): ViewRequest? = request

    // Type 7 sets the WebViewClient's returnValueForShouldOverrideUrlLoading
    override fun handle(message: Any?, reply: MethodCall) {
        when (type) {
            7 -> {
                // The casts of args[0] to WebViewClient and args[1] to Boolean run before the try,
                // so a mismatch throws instead of replying with an error.
                val args = message as List<Any?>
                val webViewClient = args[0] as WebViewClient
                val flag = args[1] as Boolean
                val wrapped: List<Any?> = try {
                    // Only a ShouldOverrideUrlClient, the class created in
                    // FlutterPigeonHandler.handle, accepts the flag. Any other WebViewClient gets
                    // an IllegalStateException, which the catch turns into a list with the class
                    // name, message and stack trace.
                    val client = webViewClient as? ShouldOverrideUrlClient
                        ?: throw IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.")
                    client.returnValue = flag
                    ResultWrapper.success(null)
                } catch (err: Throwable) {
                    if (err is FlutterError) {
                        ListHelper.of(*arrayOf(err.code, err.message, err.details))
                    } else {
                        ListHelper.of(
                            *arrayOf(
                                err.javaClass.simpleName,
                                err.toString(),
                                "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err)
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                // Any type other than 7 reads args[0] as a String key and replies with success
                // wrapping whatever ResultWrapper.value returns for it. A throw from value becomes
                // the usual error list.
                val args = message as List<Any?>
                val id = args[0] as String
                val wrapped: List<Any?> = try {
                    val instance = ResultWrapper.value(id)
                    ResultWrapper.success(instance)
                } catch (err: Throwable) {
                    if (err is FlutterError) {
                        ListHelper.of(*arrayOf(err.code, err.message, err.details))
                    } else {
                        ListHelper.of(
                            *arrayOf(
                                err.javaClass.simpleName,
                                err.toString(),
                                "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err)
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    // Reports errors returned for WebViewClient callbacks
    override fun onReply(event: Any?) {
        // type picks the callback named in the channel-error log: 0 onReceivedRequestError, 1
        // onPageFinished, 2 onReceivedHttpAuthRequest, 3 onFormResubmission, 4 onReceivedSslError,
        // 5 onScaleChanged, and any other value doUpdateVisitedHistory.
        when (type) {
            0 -> {
                // A list with more than one element is read as code, message and details and sent
                // to WebViewEventSink as a FlutterError; a list of size 0 or 1 is success and
                // ignored. A non-list reply, including null, is only logged.
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError'.",
                        ""
                    )
                }
            }
            // Same handling as type 0; only the logged channel name differs.
            1 -> {
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'.",
                        ""
                    )
                }
            }
            2 -> {
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'.",
                        ""
                    )
                }
            }
            // Same handling as type 0; only the logged channel name differs.
            3 -> {
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'.",
                        ""
                    )
                }
            }
            4 -> {
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'.",
                        ""
                    )
                }
            }
            5 -> {
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'.",
                        ""
                    )
                }
            }
            else -> {
                // Every type outside 0 to 5 lands here, so unknown codes are logged under
                // doUpdateVisitedHistory.
                if (event is List<*>) {
                    if (event.size > 1) {
                        val code = event[0] as String
                        val detail = event[1] as String
                        val stack = event[2] as String?
                        WebViewEventSink.sendError(FlutterError(code, detail, stack))
                    }
                } else {
                    ChannelHelper.logChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.",
                        ""
                    )
                }
            }
        }
    }

    // The extra argument is accepted but not stored
    constructor(type: Int, data: Any?) : this(type)
}
