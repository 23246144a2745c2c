package views

import android.view.View

/**
 * Tells which views a handler takes.
 */
interface ViewFilter {
    fun matches(view: View): Boolean
}
