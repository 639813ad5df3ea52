/*
 * Turns a document's inline model into positioned lines. The first createLayout overload gets or
 * builds the model through LayoutCache, then hands it to the second. The second overload removes
 * padding, breaks the text into lines through the cache and adds room for collapsed content.
 * buildLayout then wraps the result, and layoutLines places each run left to right after shifting
 * its line by alignment. Placeholders are matched to widgets through indexWidgets, so every
 * placeholder in the lines needs an InlineWidgetElement with the same LayoutId among the
 * document's children.
 */
package richtext.layout

import defaults.TextDefaults
import model.Document
import model.InlineWidget
import model.InlineWidgetElement
import model.SpanElement
import directive.TextLocale
import markdown.inline.LayoutId
import markdown.inline.WidgetLayout
import render.TextRenderer
import placement.LayoutResult
import placement.LineBox
import placement.Padding
import placement.PositionedInlineRun
import placement.PositionedItem
import placement.PositionedTextRun
import placement.Rect
import androidx.compose.ui.text.style.TextAlign
import textbounds.OffsetOps
import textbounds.TextBounds
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextMeasurer
import theme.StyleSpec
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Density
import view.ViewContext

/**
 * Keeps only InlineWidgetElement children and keys each one by LayoutId.ofSource. If two widgets
 * produce the same id, associateBy keeps the later one.
 */
fun indexWidgets(document: Document): Map<LayoutId, InlineWidget> {
    return document.children.asSequence()
        .mapNotNull { resolveWidget(it) }
        .associateBy { LayoutId.ofSource(it) }
}

/**
 * Stacks lines downward from originY, each advancing currentY by its own height. Within a line,
 * each run advances cursorX by its width.
 */
internal fun layoutLines(
    bounds: TextBounds,
    originX: Float,
    originY: Float,
    lines: InlineTextBlock,
    inlineWidgets: Map<LayoutId, InlineWidget>,
    layoutDirection: LayoutDirection,
): List<LineBox> {
    val lineBoxes = ArrayList<LineBox>(lines.lines().size)
    var currentY = originY

    for (line in lines.lines()) {
        // Free space is the block width minus this line's width, clamped at zero so an over-wide
        // line is never shifted left. Example: a block of 200 and a line of 150 give free 50, so a
        // centered line starts at originX + 25.
        val free = (lines.width() - line.width()).coerceAtLeast(0f)
        val startX = originX + alignmentOffset(line.textAlign(), free, layoutDirection)
        var cursorX = startX

        val items = ArrayList<PositionedItem>(line.items().size)

        for (item in line.items()) {
            when (item) {
                is LineItem.Text -> {
                    // Aligns baselines. A run with baseline 12 on a line with baseline 16 is drawn
                    // 4 px below the line top.
                    val lineY = currentY + line.baseline() - item.baseline()

                    // Each text run gets a copy of the shared bounds with its offset moved by
                    // cursorX. Size and the width limits are kept unchanged.
                    items.add(
                        PositionedTextRun(
                            bounds = TextBounds(
                                offset = OffsetOps.offsetBy(bounds.offset(), cursorX),
                                size = bounds.size(),
                                minWidth = bounds.minWidth(),
                                maxWidth = bounds.maxWidth(),
                            ),
                            rect = Rect(cursorX, lineY, item.width(), item.height()),
                            style = item.style(),
                            id = item.id(),
                            color = item.color(),
                        ),
                    )

                    cursorX += item.width()
                }

                is LineItem.Inline -> {
                    // Inline boxes are centered vertically within the line.
                    val widget = inlineWidgets[item.placeholderId()]
                    // Example: a line height of 24 and a box of 16 give an inset of 4. A box
                    // taller than the line gets inset 0 and extends below the line.
                    val inset = ((line.height() - item.height()) / 2f).coerceAtLeast(0f)
                    val boxY = currentY + inset
                    // Falling back to the block's bounds covers only the bounds argument. The
                    // widget argument below still calls error, so a placeholder without a widget
                    // throws IllegalStateException and stops layout.
                    val runBounds = widget?.bounds() ?: bounds

                    items.add(
                        PositionedInlineRun(
                            bounds = runBounds,
                            rect = Rect(cursorX, boxY, item.width(), item.height()),
                            placeholderId = item.placeholderId(),
                            widget = widget ?: error("Missing inline widget for placeholder ${item.placeholderId()}"),
                            sourceStart = item.sourceStart(),
                            sourceEnd = item.sourceEnd(),
                            id = item.id(),
                        ),
                    )

                    cursorX += item.width()
                }
            }
        }

        // The baseline is absolute: the line's top plus the line's own baseline.
        val baselineY = currentY + line.baseline()
        // The line rect starts at the aligned x, not at originX, and uses the line's own width.
        val lineRect = Rect(startX, currentY, line.width(), line.height())
        lineBoxes.add(LineBox(lineRect, baselineY, items))
        currentY += line.height()
    }

    return lineBoxes
}

/**
 * Places lines at the content rect's top-left, so the padding already folded into content shifts
 * every run.
 */
internal fun buildLayout(
    bounds: TextBounds,
    frame: Rect,
    content: Rect,
    constraints: TextStyle,
    lines: InlineTextBlock,
    placeholders: Map<LayoutId, InlinePlaceholderLayoutSpec>,
    inlineWidgets: Map<LayoutId, InlineWidget>,
    isCollapsed: Boolean,
    layoutDirection: LayoutDirection,
): LayoutResult {
    return LayoutResult(
        text = bounds,
        frame = frame,
        content = content,
        constraints = constraints,
        placeholders = placeholders,
        isCollapsed = isCollapsed,
        lineBoxes = layoutLines(
            bounds = bounds,
            originX = content.x(),
            originY = content.y(),
            lines = lines,
            inlineWidgets = inlineWidgets,
            layoutDirection = layoutDirection,
        ),
    )
}

/**
 * The cache rebuilds the inline model only when the key, source id, source version or style
 * changes. The result is then passed to the overload that takes a built model.
 */
internal fun createLayout(
    bounds: TextBounds,
    document: Document,
    constraints: TextStyle,
    originX: Float,
    originY: Float,
    frameW: Float,
    padding: Padding = Padding(),
    theme: StyleSpec,
    locale: TextLocale,
    measurer: TextRenderer,
    density: Density,
    context: TextMeasurer,
    cache: LayoutCache,
    key: LayoutKey,
    viewContext: ViewContext? = null,
    onLinkClick: ((String) -> Unit)? = null,
    onChecklistToggle: ((String) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    isCollapsed: Boolean = false,
    layoutDirection: LayoutDirection = LayoutDirection.Ltr,
): LayoutResult {
    val interactive = cache.createWidget(
        document = document,
        constraints = constraints,
        key = key,
        theme = theme,
        locale = locale,
        onLinkClick = onLinkClick,
        onChecklistToggle = onChecklistToggle,
        measurer = measurer,
        density = density,
        context = context,
        viewContext = viewContext,
    )

    return createLayout(
        bounds = bounds,
        document = document,
        constraints = constraints,
        originX = originX,
        originY = originY,
        frameW = frameW,
        padding = padding,
        theme = theme,
        interactive = interactive,
        density = density,
        context = context,
        cache = cache,
        key = key,
        maxLines = maxLines,
        isCollapsed = isCollapsed,
        layoutDirection = layoutDirection,
    )
}

internal fun createLayout(
    bounds: TextBounds,
    document: Document,
    constraints: TextStyle,
    originX: Float,
    originY: Float,
    frameW: Float,
    padding: Padding = Padding(),
    theme: StyleSpec,
    interactive: WidgetLayout,
    density: Density,
    context: TextMeasurer,
    cache: LayoutCache,
    key: LayoutKey,
    maxLines: Int = Int.MAX_VALUE,
    isCollapsed: Boolean = false,
    layoutDirection: LayoutDirection = LayoutDirection.Ltr,
): LayoutResult {
    // The content box is the frame inset by padding. Its width is clamped at zero so that large
    // padding never gives a negative wrap width. Example: frameW 300 with padding 16 on each side
    // gives w 268.
    val x = originX + padding.left()
    val y = originY + padding.top()
    val w = (frameW - padding.left() - padding.right()).coerceAtLeast(0f)

    val lines = cache.createLine(
        bounds = bounds,
        interactive = interactive,
        constraints = constraints,
        key = key,
        density = density,
        context = context,
        w = w,
        maxLines = maxLines,
    )

    // Collapsed content reserves extra room below the text.
    val collapsedHeight = if (isCollapsed) {
        // Converts both dp values to pixels with the current density before adding them.
        with(density) { TextDefaults.collapsedExtraHeight.toPx() + theme.collapsedSpacing.toPx() }
    } else {
        0f
    }

    // Example: a text height of 100, top and bottom padding of 8 each, and collapsed room of 20
    // give frameH 136.
    val frameH = lines.height() + padding.top() + collapsedHeight + padding.bottom()

    // Widgets are re-indexed from the document on every call; this index is not cached.
    return buildLayout(
        bounds = bounds,
        frame = Rect(originX, originY, frameW, frameH),
        content = Rect(x, y, w, lines.height()),
        constraints = constraints,
        lines = lines,
        placeholders = interactive.placeholders(),
        inlineWidgets = indexWidgets(document),
        isCollapsed = isCollapsed,
        layoutDirection = layoutDirection,
    )
}

/**
 * Maps a TextAlign value to an x shift within the free space. Left and Right ignore direction,
 * while End, Start and the rest depend on it.
 */
internal fun alignmentOffset(
    align: Int,
    free: Float,
    layoutDirection: LayoutDirection,
): Float {
    return when {
        align == TextAlign.Left.value -> 0f
        align == TextAlign.Right.value -> free
        align == TextAlign.Center.value -> free / 2f
        align == TextAlign.End.value -> {
            if (layoutDirection == LayoutDirection.Ltr) free else 0f
        }

        // Start, Justify and Unspecified all place the line at the leading edge: 0 for Ltr and
        // free for Rtl. Justify gets no extra spacing here.
        align == TextAlign.Start.value ||
            align == TextAlign.Justify.value ||
            align == TextAlign.Unspecified.value -> {
            if (layoutDirection == LayoutDirection.Ltr) 0f else free
        }

        else -> {
            // Any other alignment value is treated like Start.
            if (layoutDirection == LayoutDirection.Ltr) 0f else free
        }
    }
}

/**
 * Returns null for any child that is not an InlineWidgetElement, which drops it from the index.
 */
private fun resolveWidget(element: SpanElement): InlineWidget? {
    return (element as? InlineWidgetElement)?.widget
}
