package tech.threemesh.lab

import android.net.wifi.WifiManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import network.NetworkCallback
import network.WifiScanReceiver
import webview.FlutterPigeonHandler
import webview.InstanceManager
import webview.InstanceManagerApi
import webview.PigeonApi

/**
 * The app's one screen: Flutter draws it, and the board and webview channels serve it.
 */
class MainActivity : FlutterActivity() {
    var networkCallback: NetworkCallback? = null
    var wifiScanReceiver: WifiScanReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.setMethodCallHandler(CHANNEL, FlutterPigeonHandler(1, this))
        InstanceManagerApi(PigeonApi(flutterEngine)).setUp()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        InstanceManager.engine = null
    }

    companion object {
        const val CHANNEL = "tech.threemesh.lab/board"

        // Each scan result as a map of its SSID, BSSID and signal level
        fun collectScanResults(wifi: WifiManager): List<Map<String, Any?>> =
            wifi.scanResults.map { mapOf("ssid" to it.SSID, "bssid" to it.BSSID, "level" to it.level) }
    }
}
