package richtext.layout

internal class LayoutKey(
    private val size: StyleKey,
    private val origin: StyleKey,
    private val locale: ValueKey,
    private val padding: StyleKey,
    private val widthBits: Int,
    private val heightBits: Int,
    private val fonts: ValueKey,
    private val density: ValueKey,
    private val textMeasurer: ValueKey,
    private val callbacks: ValueKey,
) {
    /**
     * The hash is computed once at construction. Every field compared in equals also feeds it, so
     * equal keys hash alike.
     */
    private val hash: Int = computeHash()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LayoutKey) {
            return false
        }
        return size == other.size && origin == other.origin &&
            locale == other.locale && padding == other.padding && widthBits == other.widthBits &&
            heightBits == other.heightBits && fonts == other.fonts && density == other.density &&
            textMeasurer == other.textMeasurer && callbacks == other.callbacks
    }

    override fun hashCode(): Int {
        return hash
    }

    private fun computeHash(): Int {
        var result = size.hashCode()
        result = 31 * result + origin.hashCode()
        result = 31 * result + locale.hashCode()
        result = 31 * result + padding.hashCode()
        // The scale fields hold raw float bits, so they are compared bitwise and mixed into the
        // hash as plain Ints.
        result = 31 * result + widthBits
        result = 31 * result + heightBits
        result = 31 * result + fonts.hashCode()
        result = 31 * result + density.hashCode()
        result = 31 * result + textMeasurer.hashCode()
        result = 31 * result + callbacks.hashCode()
        return result
    }
}
