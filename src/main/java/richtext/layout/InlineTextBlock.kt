/*
 * The result of wrapping one paragraph, as cached by LineCache; the accessors return the pixel
 * fields unchanged.
 */
package richtext.layout

/**
 * The wrapped lines of a paragraph. Baselines are measured from the block top.
 */
data class InlineTextBlock(
    val widthPx: Float,
    val heightPx: Float,
    val firstBaselinePx: Float? = null,
    val lastBaselinePx: Float? = null,
    val lines: List<InlineFlowLine>,
) {
    fun lines(): List<InlineFlowLine> = lines

    fun width(): Float = widthPx

    fun height(): Float = heightPx
}
