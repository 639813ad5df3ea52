package richtext.layout

/**
 * baselinePx is measured from the line top, and lineWidthPx is the sum of item widths.
 */
data class InlineFlowLine(
    private val textStyle: be.ai,
    val lineWidthPx: Float,
    val lineHeightPx: Float,
    val baselinePx: Float,
    val textAlign: bk.i,
    val items: List<LineItem>
)
