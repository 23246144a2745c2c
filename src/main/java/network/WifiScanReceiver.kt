package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import messaging.MethodResult
import tech.threemesh.lab.MainActivity
import webview.DelayedTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers a scan when the scan-results broadcast comes, unless the scan is answered already.
 */
class WifiScanReceiver(
    val activity: MainActivity,
    val wifi: WifiManager,
    val answered: AtomicBoolean,
    val result: MethodResult,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) = DelayedTask(activity, wifi, answered, result).run()
}
