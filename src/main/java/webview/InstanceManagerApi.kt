/*
 * Wires the webview message channels: setUp hands the engine to the shared registry, then
 * registers one handler on that engine for each channel name.
 */
package webview

import channel.PigeonMessageHandler

/**
 * Sets the webview channels' handlers up on the engine, and attaches the engine to the registry.
 */
class InstanceManagerApi(val messenger: PigeonApi) {
    fun setUp() {
        val registry = messenger.registry
        // Attach the engine first, because InstanceManager.checkState fails while engine is null.
        // cleanUpFlutterEngine sets it back to null.
        registry.engine = messenger.engine
        val handlers = mapOf<String, PigeonMessageHandler>(
            "WebViewClient.pigeon_defaultConstructor" to FlutterPigeonHandler(3, this),
            "WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading" to WebViewPigeonHandler(7),
            "PigeonInternalInstanceManager.removeStrongReference" to InstanceManagerHandler(registry, 0),
            "PigeonInternalInstanceManager.clear" to InstanceManagerHandler(registry, 1),
            "PigeonInternalInstanceManager.getInstance" to WebViewPigeonHandler(8),
        )
        for ((name, handler) in handlers) messenger.engine.setMessageHandler(PigeonApi.PREFIX + name, handler)
    }
}
