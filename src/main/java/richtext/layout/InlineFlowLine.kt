/*
 * Holds one laid-out line with its width, height, baseline offset from the line top, alignment and
 * placed items, and exposes them through getter-style functions.
 */
package richtext.layout

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

data class InlineFlowLine(
    private val textStyle: TextStyle,
    val lineWidthPx: Float,
    val lineHeightPx: Float,
    val baselinePx: Float,
    val textAlign: TextAlign,
    val items: List<LineItem>
) {
    fun width(): Float = lineWidthPx

    fun height(): Float = lineHeightPx

    fun baseline(): Float = baselinePx

    fun items(): List<LineItem> = items

    fun textAlign(): Int = textAlign.value
}
