/*
 * Describes a laid-out paragraph: its frame, its content rect and its line boxes. Each line box
 * holds positioned text runs or inline widgets with their rects. LayoutResult also keeps the
 * constraints and placeholder sizes the layout was made with, and whether it was collapsed.
 */
package placement

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import markdown.inline.LayoutId
import model.InlineWidget
import richtext.layout.InlinePlaceholderLayoutSpec
import textbounds.TextBounds

data class Rect(val x: Float, val y: Float, val width: Float, val height: Float) {
    fun x(): Float = x

    fun y(): Float = y
}

data class Padding(val left: Float = 0f, val top: Float = 0f, val right: Float = 0f, val bottom: Float = 0f) {
    fun left(): Float = left

    fun top(): Float = top

    fun right(): Float = right

    fun bottom(): Float = bottom
}

/**
 * One placed line: its rect, its baseline in absolute coordinates and its placed items.
 */
data class LineBox(val rect: Rect, val baselineY: Float, val items: List<PositionedItem>)

/**
 * Sealed, so a when over a line's items, as in the example, must handle both kinds.
 */
sealed interface PositionedItem

data class PositionedTextRun(
    val bounds: TextBounds,
    val rect: Rect,
    val style: SpanStyle,
    val id: Int?,
    val color: Color,
) : PositionedItem

data class PositionedInlineRun(
    val bounds: TextBounds,
    val rect: Rect,
    val placeholderId: LayoutId,
    val widget: InlineWidget,
    val sourceStart: Int?,
    val sourceEnd: Int?,
    val id: Int?,
) : PositionedItem

internal data class LayoutResult(
    val text: TextBounds,
    val frame: Rect,
    val content: Rect,
    val constraints: TextStyle,
    val placeholders: Map<LayoutId, InlinePlaceholderLayoutSpec>,
    val isCollapsed: Boolean,
    val lineBoxes: List<LineBox>,
)
