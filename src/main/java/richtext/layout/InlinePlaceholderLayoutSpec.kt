/*
 * Describes a placeholder box as text metrics: its pixel size and fallback text.
 */
package richtext.layout

internal data class InlinePlaceholderLayoutSpec(
    val alternateText: String,
    override val widthPx: Float,
    override val heightPx: Float,
) : TextMetrics
