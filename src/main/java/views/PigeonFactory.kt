package views

import android.view.View

/**
 * Tells which views a handler takes.
 */
interface PigeonFactory {
    fun matches(view: View): Boolean
}
