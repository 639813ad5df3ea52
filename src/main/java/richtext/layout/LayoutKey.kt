/*
 * Bundles every input that shapes an inline layout into a single cache key. Equality compares all
 * ten parts, and the hash is computed once when the key is built.
 */
package richtext.layout

internal class LayoutKey(
    private val theme: StyleKey,
    private val viewContext: StyleKey,
    private val locale: ValueKey,
    private val fontSet: StyleKey,
    private val densityBits: Int,
    private val fontScaleBits: Int,
    private val context: ValueKey,
    private val measurer: ValueKey,
    private val onLinkClick: ValueKey,
    private val onChecklistToggle: ValueKey,
) {
    /**
     * All fields are immutable vals, so the hash can be cached safely. It must cover exactly the
     * fields equals compares, or equal keys would land in different buckets.
     */
    private val hash: Int = computeHash()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LayoutKey) {
            return false
        }
        return theme == other.theme && viewContext == other.viewContext &&
            locale == other.locale && fontSet == other.fontSet && densityBits == other.densityBits &&
            fontScaleBits == other.fontScaleBits && context == other.context && measurer == other.measurer &&
            onLinkClick == other.onLinkClick && onChecklistToggle == other.onChecklistToggle
    }

    override fun hashCode(): Int {
        return hash
    }

    private fun computeHash(): Int {
        var result = theme.hashCode()
        result = 31 * result + viewContext.hashCode()
        result = 31 * result + locale.hashCode()
        result = 31 * result + fontSet.hashCode()
        // The density and font scale bits are already Ints, so they are mixed in directly rather
        // than through hashCode.
        result = 31 * result + densityBits
        result = 31 * result + fontScaleBits
        result = 31 * result + context.hashCode()
        result = 31 * result + measurer.hashCode()
        result = 31 * result + onLinkClick.hashCode()
        result = 31 * result + onChecklistToggle.hashCode()
        return result
    }
}
