/*
 * Lets a layout key mix parts compared by equals with parts compared by reference; ValueKey
 * matches only the very same object and hashes with its identity hash.
 */
package richtext.layout

/**
 * A key part that compares its value with equals.
 */
internal data class StyleKey(private val value: Any?) {
    companion object {
        fun of(value: Any?): StyleKey = StyleKey(value)
    }
}

/**
 * A key part that compares its value by identity.
 */
internal class ValueKey private constructor(private val value: Any?) {
    override fun equals(other: Any?): Boolean = other is ValueKey && other.value === value

    override fun hashCode(): Int = System.identityHashCode(value)

    companion object {
        fun of(value: Any?): ValueKey = ValueKey(value)
    }
}
