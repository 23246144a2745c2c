package results

import collections.ListHelper
import webview.InstanceManager

object ResultWrapper {
    // A successful reply is the one-element list of its value
    fun success(value: Any?): List<Any?> = ListHelper.of(value)

    // The instance kept under the identifier written as text
    fun value(id: String): Any =
        InstanceManager.getInstance(id.toLong()) ?: throw IllegalStateException("No instance is kept under $id.")
}
