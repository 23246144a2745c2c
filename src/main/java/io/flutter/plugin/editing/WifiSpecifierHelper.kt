package io.flutter.plugin.editing

import android.net.wifi.WifiNetworkSpecifier

object WifiSpecifierHelper {
    fun builder(): WifiNetworkSpecifier.Builder = WifiNetworkSpecifier.Builder()

    fun setPassphrase(builder: WifiNetworkSpecifier.Builder, passphrase: String): WifiNetworkSpecifier.Builder =
        builder.setWpa2Passphrase(passphrase)
}
