package example

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import tech.threemesh.lab.MainActivity
import webview.PigeonApi

// Starts the app under Robolectric and plays the Dart side through the engine stand-in, printing
// each answer. Not part of `mvn test`: run it with `mvn test -Dtest=StartExample`.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        fun call(method: String, arguments: Any? = null) =
            engine.invokeMethod(MainActivity.CHANNEL, method, arguments) { println("$method -> $it") }

        // The board's access point is in the air; the scan's broadcast comes on the main looper
        shadowOf(activity.getSystemService(WifiManager::class.java)).setScanResults(
            listOf(ShadowScanResult.newInstance("lab-board", "02:00:00:00:00:01", "[WPA2-PSK]", -45, 2437))
        )
        call("scan")
        shadowOf(Looper.getMainLooper()).idle()
        call("adafruitUsb")
        call("join", mapOf("ssid" to "lab-board", "password" to "board-pass"))
        // The system finds the network
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
            .onAvailable(ShadowNetwork.newInstance(7))
        call("leave")
        engine.sendMessage(PigeonApi.PREFIX + "WebViewClient.pigeon_defaultConstructor", listOf(1L)) {
            println("WebViewClient.pigeon_defaultConstructor -> $it")
        }
    }
}
