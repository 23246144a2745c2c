package collections

object ListHelper {
    // The items as a list, in order
    fun of(vararg items: Any?): List<Any?> = items.toList()
}
