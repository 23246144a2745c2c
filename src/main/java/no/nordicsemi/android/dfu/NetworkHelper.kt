package no.nordicsemi.android.dfu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkRequest

object NetworkHelper {
    fun requestNetwork(manager: ConnectivityManager, request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) =
        manager.requestNetwork(request, callback)

    // From API 33 a receiver must say whether other apps may reach it
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
}
