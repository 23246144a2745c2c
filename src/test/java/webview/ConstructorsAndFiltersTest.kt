/*
 * Calls the handlers' construct, matches and identity members directly, without the engine. It
 * covers building from a constructor or a class, the containers for types 11 to 19, and view
 * matching by class or by focus.
 */
package webview

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.internal.LinkedTreeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import viewevents.ViewRequest
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

@RunWith(RobolectricTestRunner::class)
class ConstructorsAndFiltersTest {
    /**
     * Its field is 7 only when the initializer runs.
     */
    class Counter {
        val count = 7
    }

    /**
     * Its initializer always throws, so every attempt to construct it fails.
     */
    class Failing {
        init {
            throw IllegalStateException("refused")
        }
    }

    @Test
    fun constructorsMakeInstances() {
        assertEquals(7, (FlutterPigeonHandler(5, Counter::class.java.getConstructor()).construct() as Counter).count)
        // A failing constructor surfaces as a RuntimeException that names the class and keeps the
        // initializer's exception as its cause.
        val failure = assertThrows(RuntimeException::class.java) {
            FlutterPigeonHandler(5, Failing::class.java.getConstructor()).construct()
        }
        assertTrue(failure.message!!.contains("Failing"))
        assertTrue(failure.cause is IllegalStateException)
        // Given the class rather than a constructor, the expected count is 0, not the 7 the
        // initializer sets.
        assertEquals(0, (FlutterPigeonHandler(0, Counter::class.java).construct() as Counter).count)
        val containers = listOf(
            LinkedHashMap::class.java, TreeMap::class.java, ConcurrentHashMap::class.java, ConcurrentSkipListMap::class.java,
            ArrayList::class.java, LinkedHashSet::class.java, TreeSet::class.java, ArrayDeque::class.java, LinkedTreeMap::class.java,
        )
        // Types 11 to 19 construct, in order, these nine container classes.
        assertEquals(containers, (11..19).map { WebViewPigeonHandler(it).construct().javaClass })
    }

    @Test
    fun filtersMatchViewsByClassAndFocus() {
        val text = EditText(RuntimeEnvironment.getApplication())
        // An EditText is a TextView, so a match needs only one class in the array that it extends;
        // an empty array matches nothing.
        assertTrue(FlutterPigeonHandler(0, arrayOf<Class<*>>(Button::class.java, TextView::class.java)).matches(text))
        assertFalse(FlutterPigeonHandler(0, arrayOf<Class<*>>(Button::class.java)).matches(text))
        assertFalse(FlutterPigeonHandler(0, arrayOf<Class<*>>()).matches(text))
        // WebViewPigeonHandler matches by focus: false before requestFocus, true after.
        assertFalse(WebViewPigeonHandler(0).matches(text))
        text.requestFocus()
        assertTrue(WebViewPigeonHandler(0).matches(text))
        val request = ViewRequest()
        // identity hands back the very request it got.
        assertSame(request, WebViewPigeonHandler(0).identity(request))
    }
}
