/*
 * Acts as one handler with several roles, where the constructor's type code picks the behaviour
 * and data carries the payload each role casts to. For view matching, data holds a class array.
 * For object creation it holds a constructor or class, for client creation an InstanceManagerApi,
 * for the USB and Wi-Fi channel methods the MainActivity, and for reply error reporting a
 * PigeonApi. Only the cast for the interface method actually called has to hold; any other call
 * fails with ClassCastException. Wi-Fi results may be answered later by NetworkCallback,
 * WifiScanReceiver or DelayedTask.
 */
package webview

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import channel.MethodCallHandler
import channel.PigeonHandler
import channel.PigeonMessageHandler
import collections.ListHelper
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import messaging.ChannelHelper
import messaging.MethodCall
import messaging.MethodResult
import network.NetworkCallback
import network.WifiScanReceiver
import results.ResultWrapper
import tech.threemesh.lab.MainActivity
import views.ViewFilter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * type affects only construct and onReply; matches, handle and onMethodCall ignore it and depend
 * entirely on what data holds.
 */
class FlutterPigeonHandler(val type: Int, val data: Any?) :
    PigeonHandler, PigeonMessageHandler, ViewFilter, ObjectConstructor<Any?>, MethodCallHandler {

    // True when the view is an instance of any of the held classes
    override fun matches(view: View): Boolean {
        // An empty array returns false. A view whose class is a subclass of a held class also
        // matches, because isInstance follows inheritance.
        val array = data as Array<Class<*>>
        for (cz in array) {
            if (cz.isInstance(view)) return true
        }
        return false
    }

    // Type 5 invokes a no-args constructor; other types allocate without a constructor
    override fun construct(): Any? {
        return when (type) {
            5 -> {
                // newInstance is called with no arguments, so a constructor that needs parameters
                // fails with IllegalArgumentException, and that exception is not caught here.
                val constructor = data as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (invocationTargetException: InvocationTargetException) {
                    // The constructor's own exception (the cause) is wrapped rather than the
                    // reflection wrapper, so callers see what the constructor itself threw.
                    throw RuntimeException("Failed to invoke constructor '${ReflectionHelper.constructorToString(constructor)}' with no args", invocationTargetException.cause)
                } catch (illegalAccessException: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        illegalAccessException
                    )
                } catch (instantiationException: InstantiationException) {
                    // Constructor.newInstance throws InstantiationException when the declaring
                    // class is abstract; that exception is wrapped with the same message as an
                    // invocation failure.
                    throw RuntimeException("Failed to invoke constructor '${ReflectionHelper.constructorToString(constructor)}' with no args", instantiationException)
                }
            }
            else -> {
                val cls = data as Class<*>
                try {
                    // Allocation skips every constructor, so fields keep JVM defaults (0, false,
                    // null) and no field initializer runs. Any exception here is rethrown as a
                    // RuntimeException naming the class.
                    UnsafeAllocator.INSTANCE.newInstance(cls)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of $cls. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    // WebViewClient constructor: keeps a new client under Dart's identifier
    override fun handle(message: Any?, reply: MethodCall) {
        // The casts run before the try, so a message that is not a list with a Long first element
        // throws to the caller instead of producing an error reply.
        val api = data as InstanceManagerApi
        val args = message as List<*>
        val identifier = args[0] as Long
        val wrapped: List<Any?> = try {
            val manager = api.messenger.registry
            val consumer = ShouldOverrideUrlClient(api)
            // The new ShouldOverrideUrlClient is stored in the messenger's registry under the
            // given identifier; its returnValue starts at whatever the client class sets until the
            // WebViewPigeonHandler type 7 message changes it.
            manager.add(identifier, consumer)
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
        // Exactly one reply is sent per message, whether the result is success or an error.
        reply.reply(wrapped)
    }

    // Handles the activity's USB and Wi-Fi channel methods
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Each matched branch answers and returns. An unmatched method name, or a null method,
        // falls through to notImplemented at the end.
        val activity = data as MainActivity
        val method = call.method
        if (method != null) {
            when (method) {
                "adafruitUsb" -> {
                    val context = activity.applicationContext
                    val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
                    val values = usb.deviceList.values
                    if (!values.isEmpty()) {
                        for (device in values) {
                            // Answers true on the first attached device whose vendor and product
                            // ids both equal the fixed pair. If no device matches, or none is
                            // attached, it answers false. For example, vendorId 9114 with
                            // productId 114 does not match.
                            if (device.vendorId == 9114 && device.productId == 113) {
                                result.success(true)
                                return
                            }
                        }
                        result.success(false)
                        return
                    }
                    result.success(false)
                    return
                }
                "join" -> {
                    // Missing arguments become empty strings instead of errors, so an absent ssid
                    // still reaches the specifier builder.
                    val ssid = call.argument<String>("ssid") ?: ""
                    val password = call.argument<String>("password") ?: ""
                    // WifiNetworkSpecifier needs API 29 (Q), so older devices get an error with
                    // code "wifi" and null details.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        result.error("wifi", "Нужен Android 10, чтобы подключиться к точке платы.", null)
                        return
                    }
                    val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Any callback from an earlier join is unregistered first, so one activity
                    // keeps at most one pending request; exceptions such as unregistering an
                    // already removed callback are ignored.
                    val callback = activity.networkCallback
                    if (callback != null) {
                        try {
                            manager.unregisterNetworkCallback(callback)
                        } catch (_: Exception) {}
                    }
                    val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
                    // A WPA2 passphrase must have at least 8 characters, so a shorter password
                    // (e.g. 7 characters) is dropped and the specifier carries only the SSID.
                    if (password.length >= 8) {
                        builder.setWpa2Passphrase(password)
                    }
                    val specifier = builder.build()
                    // Removing NET_CAPABILITY_INTERNET lets an access point without internet
                    // access still satisfy the request.
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build()
                    // result is not answered here. It goes with a fresh false flag to
                    // NetworkCallback, which is stored on the activity so a later join or leave
                    // can unregister it.
                    val atomicBoolean = AtomicBoolean(false)
                    val newCallback = NetworkCallback(manager, atomicBoolean, activity, result, ssid)
                    activity.networkCallback = newCallback
                    manager.requestNetwork(request, newCallback)
                    return
                }
                "scan" -> {
                    val context = activity.applicationContext
                    val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // One flag is shared by the receiver, the fallback below and DelayedTask. The
                    // fallback answers only if compareAndSet(false, true) succeeds, so it stays
                    // silent once the flag is already true.
                    val atomicBoolean = AtomicBoolean(false)
                    val receiver = WifiScanReceiver(activity, wifi, atomicBoolean, result)
                    activity.wifiScanReceiver = receiver
                    val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    // From API 33 (TIRAMISU), registering uses the overload with an export flag;
                    // older versions use the two-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                    } else {
                        activity.applicationContext.registerReceiver(receiver, filter)
                    }
                    var started = false
                    try {
                        // startScan may return false (for example when scans are throttled) or
                        // throw SecurityException without the needed permission; both count as not
                        // started.
                        started = wifi.startScan()
                    } catch (e: SecurityException) {
                        started = false
                    }
                    // When no scan started, the receiver is removed at once and the results from
                    // collectScanResults are answered without waiting. IllegalArgumentException
                    // from unregistering a receiver that is already gone is ignored.
                    if (!started) {
                        val r = activity.wifiScanReceiver
                        if (r != null) {
                            activity.wifiScanReceiver = null
                            try {
                                activity.applicationContext.unregisterReceiver(r)
                            } catch (_: IllegalArgumentException) {}
                        }
                        val list = MainActivity.collectScanResults(wifi)
                        if (atomicBoolean.compareAndSet(false, true)) {
                            result.success(list)
                        }
                        return
                    }
                    // After a successful start, DelayedTask is posted on the main looper to run
                    // 8000 ms later with the same activity, WifiManager, flag and result.
                    val handler = Handler(Looper.getMainLooper())
                    val task: Runnable = DelayedTask(activity, wifi, atomicBoolean, result)
                    handler.postDelayed(task, 8000L)
                    return
                }
                "leave" -> {
                    val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Binding to null releases any process-wide network binding, so traffic
                    // returns to the default network before the join callback is dropped.
                    manager.bindProcessToNetwork(null)
                    val callback = activity.networkCallback
                    if (callback != null) {
                        try {
                            manager.unregisterNetworkCallback(callback)
                        } catch (_: Exception) {}
                    }
                    // The field is cleared even if unregistering threw, and leave always answers
                    // success with null.
                    activity.networkCallback = null
                    result.success(null)
                    return
                }
            }
        }
        result.notImplemented()
    }

    // Reports errors returned for pigeon_newInstance calls
    override fun onReply(reply: Any?) {
        // data must be a PigeonApi. Type 0 reports under WebViewClient, type 2 under WebViewPoint,
        // and every other type under X509Certificate.
        when (type) {
            0 -> {
                val msg = (data as PigeonApi).binding
                // A list reply with more than one element is an error triple (code, message,
                // details) passed to replyWithError; a list of size 0 or 1 is success and ignored.
                // A non-list reply, including null, means the channel was unreachable and sends a
                // channel-error instead.
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val detail = reply[1] as String
                        val stack = reply[2] as String?
                        ChannelHelper.replyWithError(FlutterError(code, detail, stack), "WebViewClient", msg)
                    }
                } else {
                    ChannelHelper.sendChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.",
                        "",
                        "WebViewClient",
                        msg
                    )
                }
            }
            2 -> {
                // Same handling as type 0; only the API name and channel in the error differ.
                val msg = (data as PigeonApi).binding
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val detail = reply[1] as String
                        val stack = reply[2] as String?
                        ChannelHelper.replyWithError(FlutterError(code, detail, stack), "WebViewPoint", msg)
                    }
                } else {
                    ChannelHelper.sendChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "",
                        "WebViewPoint",
                        msg
                    )
                }
            }
            else -> {
                // Any type other than 0 and 2 ends here, so an unexpected code is still reported,
                // under X509Certificate.
                val msg = (data as PigeonApi).binding
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val detail = reply[1] as String
                        val stack = reply[2] as String?
                        ChannelHelper.replyWithError(FlutterError(code, detail, stack), "X509Certificate", msg)
                    }
                } else {
                    ChannelHelper.sendChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "",
                        "X509Certificate",
                        msg
                    )
                }
            }
        }
    }
}
