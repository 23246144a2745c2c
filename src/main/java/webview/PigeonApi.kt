package webview

import channel.PigeonHandler
import collections.ListHelper
import io.flutter.embedding.engine.FlutterEngine

/**
 * The plugin's end of the engine: sends to Dart on the webview channels, keeps instances in the
 * registry and announces the ones made on this side. binding gets an announcement's failure.
 */
class PigeonApi(val engine: FlutterEngine, val binding: (Result<Unit>) -> Unit = {}) {
    val registry = InstanceManager

    fun send(name: String, message: Any?, reply: PigeonHandler) = engine.send(PREFIX + name, message, reply)

    // Type 0 announces a WebViewClient, 2 a WebViewPoint and any other type an X509Certificate
    fun newInstance(type: Int, instance: Any) {
        val api = when (type) {
            0 -> "WebViewClient"
            2 -> "WebViewPoint"
            else -> "X509Certificate"
        }
        send("$api.pigeon_newInstance", ListHelper.of(registry.add(instance)), FlutterPigeonHandler(type, this))
    }

    companion object {
        const val PREFIX = "dev.flutter.pigeon.webview_flutter_android."
    }
}
