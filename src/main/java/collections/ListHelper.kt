package collections

object ListHelper {
    // Unlike listOf, the items may be null
    fun of(vararg items: Any?): List<Any?> = items.toList()
}
