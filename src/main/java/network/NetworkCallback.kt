package network

import android.net.ConnectivityManager
import android.net.Network
import messaging.MethodResult
import tech.threemesh.lab.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers a join once, on the main thread: true once the process is bound to the network, or a
 * "wifi" error when the network is unavailable.
 */
class NetworkCallback(
    val manager: ConnectivityManager,
    val answered: AtomicBoolean,
    val activity: MainActivity,
    val result: MethodResult,
    val ssid: String,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (!answered.compareAndSet(false, true)) return
        manager.bindProcessToNetwork(network)
        activity.runOnUiThread { result.success(true) }
    }

    override fun onUnavailable() {
        if (!answered.compareAndSet(false, true)) return
        activity.runOnUiThread { result.error("wifi", "Не удалось подключиться к точке «$ssid».", null) }
    }
}
