/*
 * Exercises the webview message channels inside one activity. Dart's messages go in through
 * engine.sendMessage and their replies collect in replies in order. Handlers set with
 * setDartHandler receive what the app sends. Objects travel as themselves, so a message can carry
 * a client. The registry is one object, and each test here keeps its own identifiers.
 */
package webview

import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tech.threemesh.lab.MainActivity

@RunWith(RobolectricTestRunner::class)
class WebViewChannelTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = controller.get().flutterEngine!!
    private val replies = mutableListOf<Any?>()

    /**
     * The arguments go as one list; a reply of [null] means success with no value.
     */
    private fun send(name: String, vararg arguments: Any?) =
        engine.sendMessage(PigeonApi.PREFIX + name, arguments.toList()) { replies.add(it) }

    /**
     * An error reply's first element, which these tests expect to be the simple class name of the
     * thrown exception.
     */
    private fun errorName(reply: Any?) = (reply as List<*>)[0]

    @Test
    fun dartMakesAClientAndLooksItUp() {
        send("WebViewClient.pigeon_defaultConstructor", 1L)
        send("PigeonInternalInstanceManager.getInstance", "1")
        // Text that is not a number answers with an error reply instead of a value.
        send("PigeonInternalInstanceManager.getInstance", "one")
        assertEquals(listOf(null), replies[0])
        assertTrue((replies[1] as List<*>).single() is ShouldOverrideUrlClient)
        assertEquals("NumberFormatException", errorName(replies[2]))
    }

    @Test
    fun dartSetsTheClientsReturnValue() {
        send("WebViewClient.pigeon_defaultConstructor", 2L)
        val client = InstanceManager.getInstance(2L) as ShouldOverrideUrlClient
        send("WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading", client, true)
        // A plain WebViewClient, not a ShouldOverrideUrlClient, is refused with
        // IllegalStateException.
        send("WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading", WebViewClient(), true)
        assertTrue(client.shouldOverrideUrlLoading(null, null as WebResourceRequest?))
        assertEquals(listOf(null), replies[1])
        assertEquals("IllegalStateException", errorName(replies[2]))
    }

    @Test
    fun removeStrongReferenceDestroysTheWebViewWhileAttachedAndClearEmptiesAll() {
        val kept = PlatformWebView(controller.get())
        val late = PlatformWebView(controller.get())
        InstanceManager.add(3L, kept)
        InstanceManager.add(4L, late)
        send("PigeonInternalInstanceManager.removeStrongReference", 3L)
        assertTrue(shadowOf(kept).wasDestroyCalled())
        assertFalse(InstanceManager.strongInstances.containsKey(3L))
        // Dropping the strong reference leaves the weak one, which still resolves because kept is
        // held here.
        assertSame(kept, InstanceManager.getInstance(3L))

        // Destroying runs cleanUpFlutterEngine, which detaches the engine from the registry; the
        // engine field here still holds it, so messages still reach the handlers.
        controller.destroy()
        send("PigeonInternalInstanceManager.removeStrongReference", 4L)
        // Index 1, since the first removal's reply sits at index 0.
        assertEquals("IllegalStateException", errorName(replies[1]))
        assertFalse(shadowOf(late).wasDestroyCalled())

        send("PigeonInternalInstanceManager.clear")
        assertEquals(listOf(null), replies[2])
        with(InstanceManager) {
            // Clear empties all four maps, entries 3 and 4 included.
            assertTrue(identifiers.isEmpty() && weakInstances.isEmpty() && strongInstances.isEmpty() && weakReferenceIds.isEmpty())
        }
    }

    @Test
    fun clientEventsReachDartAndItsErrorsAreLogged() {
        send("WebViewClient.pigeon_defaultConstructor", 5L)
        val client = InstanceManager.getInstance(5L) as ShouldOverrideUrlClient
        // doUpdateVisitedHistory gets no Dart handler, so its send gets a null reply.
        val events = listOf("onReceivedRequestError", "onPageFinished", "onReceivedHttpAuthRequest", "onFormResubmission", "onReceivedSslError", "onScaleChanged")
        val received = mutableListOf<String>()
        for (event in events) {
            engine.setDartHandler(PigeonApi.PREFIX + "WebViewClient.$event") { message ->
                assertSame(client, (message as List<*>)[0])
                received.add(event)
                // A three-element reply is read as an error; the single-element replies count as
                // success.
                if (event == "onPageFinished") listOf("page", "refused", "details") else listOf(null)
            }
        }
        client.onReceivedError(null, null, null)
        client.onPageFinished(null, "https://example.org")
        client.onReceivedHttpAuthRequest(null, null, "example.org", "realm")
        client.onFormResubmission(null, null, null)
        client.onReceivedSslError(null, null, null)
        client.onScaleChanged(null, 1f, 2f)
        client.doUpdateVisitedHistory(null, "https://example.org", false)
        assertEquals(events, received)
        // Only onPageFinished's error is logged, in the form code: message details.
        assertEquals(listOf("page: refused details"), ShadowLog.getLogsForTag("WebViewEventSink").map { it.msg })
        // The null reply for the unhandled event is logged under ChannelHelper with its channel
        // name.
        assertTrue(ShadowLog.getLogsForTag("ChannelHelper").single().msg.contains("WebViewClient.doUpdateVisitedHistory"))
    }

    @Test
    fun announcedInstancesReachDartAndTheirFailuresTheCaller() {
        val failures = mutableListOf<String>()
        val api = PigeonApi(engine) { failures.add((it.exceptionOrNull() as FlutterError).code) }
        // Announced before any Dart handler exists, so the reply is null and binding gets a
        // channel-error failure.
        api.newInstance(9, Any())
        val announced = mutableListOf<String>()
        for (name in listOf("WebViewClient", "WebViewPoint", "X509Certificate")) {
            engine.setDartHandler(PigeonApi.PREFIX + "$name.pigeon_newInstance") { message ->
                announced.add("$name ${InstanceManager.getInstance((message as List<*>)[0] as Long)}")
                if (name == "WebViewPoint") listOf("point", "refused", null) else listOf(null)
            }
        }
        api.newInstance(0, "client")
        api.newInstance(2, "point")
        api.newInstance(9, "certificate")
        assertEquals(listOf("WebViewClient client", "WebViewPoint point", "X509Certificate certificate"), announced)
        // One failure for each failed reply, in order: first the null reply, then the WebViewPoint
        // error with code point.
        assertEquals(listOf("channel-error", "point"), failures)
    }
}
