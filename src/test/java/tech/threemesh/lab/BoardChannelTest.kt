/*
 * Drives the board channel through the engine as Dart would and checks the answers, which collect
 * in answers in call order. Success arrives as [value], an error as [code, message, details], and
 * not implemented as null. Network and scan events are raised by hand through Robolectric's
 * shadows and main looper.
 */
package tech.threemesh.lab

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Looper
import network.WifiScanReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BoardChannelTest.RequestRecorder::class])
class BoardChannelTest {
    // Keeps the request of each join, which Robolectric's own shadow drops
    @Implements(ConnectivityManager::class)
    class RequestRecorder : ShadowConnectivityManager() {
        /**
         * Records the request, then lets the stock shadow register the callback, so
         * networkCallbacks still sees each join.
         */
        @Implementation
        override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
            lastRequest = request
            super.requestNetwork(request, callback)
        }

        companion object {
            /**
             * Lives in the companion, so it outlives a single test; each test that reads it joins
             * first, which overwrites it.
             */
            var lastRequest: NetworkRequest? = null
        }
    }

    /**
     * JUnit makes a new test object for each test, so each test starts with a fresh activity whose
     * engine already has the board channel set.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val wifi = activity.getSystemService(WifiManager::class.java)!!
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
    private val answers = mutableListOf<List<Any?>?>()

    private fun call(method: String, arguments: Any? = null) =
        activity.flutterEngine!!.invokeMethod(MainActivity.CHANNEL, method, arguments) { answers.add(it) }

    /**
     * Throws a NullPointerException if no join has been recorded yet.
     */
    private fun specifier() = RequestRecorder.lastRequest!!.networkSpecifier as WifiNetworkSpecifier

    private fun attach(vendorId: Int, productId: Int) {
        // Only the vendor and product IDs vary between calls; true in addOrUpdateUsbDevice grants
        // permission for the device.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", "product", "1.00", arrayOf(), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "0001" })
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    private fun assertNoScanReceiver() {
        assertNull(activity.wifiScanReceiver)
        // Checks both places a scan receiver could linger: the activity's field and the
        // application's registered receivers.
        assertTrue(shadowOf(activity.application).registeredReceivers.none { it.broadcastReceiver is WifiScanReceiver })
    }

    @Test
    fun adafruitUsbIsTrueOnlyForTheBoard() {
        call("adafruitUsb")
        // Same product ID with another vendor still answers false, so the product ID alone does
        // not decide.
        attach(1234, 113)
        call("adafruitUsb")
        attach(9114, 113)
        call("adafruitUsb")
        assertEquals(listOf(listOf(false), listOf(false), listOf(true)), answers)
    }

    @Test
    fun joinBindsTheAvailableNetworkAndAnswersOnce() {
        call("join", mapOf("ssid" to "board", "password" to "12345678"))
        assertEquals("board", specifier().ssidPatternMatcher.path)
        // The password reaches the specifier's configuration wrapped in double quotes.
        assertEquals("\"12345678\"", specifier().wifiConfiguration.preSharedKey)
        val network = ShadowNetwork.newInstance(42)
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onAvailable(network)
        // The later onUnavailable finds the join already answered and sends nothing, so the single
        // true is the whole answer.
        callback.onUnavailable()
        assertEquals(listOf(listOf(true)), answers)
        assertEquals(network, connectivity.boundNetworkForProcess)
    }

    @Test
    fun joinFailsWhenUnavailableAndANewJoinDropsThePreviousOne() {
        call("join", mapOf("ssid" to "board", "password" to "short"))
        // A five-character password leaves the request with no pre-shared key.
        assertNull(specifier().wifiConfiguration.preSharedKey)
        val first = shadowOf(connectivity).networkCallbacks.single()
        call("join", mapOf("ssid" to "board"))
        val second = shadowOf(connectivity).networkCallbacks.single()
        // Only the second callback stays registered; since answers ends with one entry, the
        // dropped join is never answered.
        assertNotSame(first, second)
        second.onUnavailable()
        val answer = answers.single()!!
        assertEquals("wifi", answer[0])
        assertTrue((answer[1] as String).contains("board"))
    }

    @Test
    fun scanAnswersOnceWithTheBroadcastResults() {
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("net-a", "00:11:22:33:44:55", "[ESS]", -40, 2437)))
        call("scan")
        // Idling delivers the scan-results broadcast, whose receiver answers and unregisters
        // itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertNoScanReceiver()
        // The 8 s task still fires but finds the scan answered, so answers keeps one entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000))
        assertEquals(listOf(listOf(listOf(mapOf("ssid" to "net-a", "bssid" to "00:11:22:33:44:55", "level" to -40)))), answers)
    }

    @Test
    fun scanAnswersAtOnceWhenNoScanStarts() {
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("net-b", "00:11:22:33:44:66", "[ESS]", -70, 2437)))
        // With startScan failing, the answer comes during the call itself, from the results
        // already held, and no receiver is left behind.
        shadowOf(wifi).setStartScanSucceeds(false)
        call("scan")
        assertEquals(listOf(listOf(listOf(mapOf("ssid" to "net-b", "bssid" to "00:11:22:33:44:66", "level" to -70)))), answers)
        assertNoScanReceiver()
    }

    @Test
    fun scanAnswersAfterEightSecondsWithoutBroadcast() {
        shadowOf(wifi).setScanResults(emptyList())
        call("scan")
        // One millisecond short of 8 s nothing has answered; the next millisecond runs the delayed
        // task, which answers with the empty results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999))
        assertTrue(answers.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(listOf(emptyList<Any>())), answers)
        assertNoScanReceiver()
    }

    @Test
    fun leaveUnbindsAndDropsTheJoin() {
        call("join", mapOf("ssid" to "board", "password" to "12345678"))
        shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(42))
        call("leave")
        assertNull(connectivity.boundNetworkForProcess)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertEquals(listOf(listOf(true), listOf(null)), answers)
    }

    @Test
    fun anotherMethodIsNotImplemented() {
        call("reboot")
        // Not implemented arrives as a bare null, unlike the [null] that leave gets for a success
        // with null.
        assertEquals(listOf(null), answers)
    }
}
