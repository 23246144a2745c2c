package webview

import android.net.wifi.WifiManager
import messaging.MethodResult
import tech.threemesh.lab.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers a scan once with the results that WifiManager holds, after removing the registered
 * receiver. The scan posts it for 8 s after it starts; the receiver runs it when the results come.
 */
class DelayedTask(
    val activity: MainActivity,
    val wifi: WifiManager,
    val answered: AtomicBoolean,
    val result: MethodResult,
) : Runnable {
    override fun run() {
        if (!answered.compareAndSet(false, true)) return
        val receiver = activity.wifiScanReceiver
        if (receiver != null) {
            activity.wifiScanReceiver = null
            try {
                activity.applicationContext.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {}
        }
        result.success(MainActivity.collectScanResults(wifi))
    }
}
