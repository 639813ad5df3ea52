package richtext.layout

import model.Document
import directive.TextLocale
import render.TextRenderer
import textbounds.TextBounds
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextMeasurer
import theme.StyleSpec
import androidx.compose.ui.unit.Density
import view.ViewContext
import kotlin.math.ceil
import markdown.inline.buildInlineModel
import markdown.inline.WidgetLayout

/**
 * Inline models are looked up by key, document source id, source version and constraints. Lines
 * are looked up by inline model, key, minimum width, width, maxLines and constraints.
 */
internal class LayoutCache {
    private val widgetCache = WidgetCache()
    private val lineCache = LineCache()
    private val counters = LayoutCounters()

    fun createWidget(
        document: Document,
        constraints: TextStyle,
        key: LayoutKey,
        theme: StyleSpec,
        locale: TextLocale,
        onLinkClick: ((String) -> Unit)?,
        onChecklistToggle: ((String) -> Unit)?,
        measurer: TextRenderer,
        density: Density,
        context: TextMeasurer,
        viewContext: ViewContext?,
    ): WidgetLayout {
        // Counted before the lookup, so this counts every request. widgetBuildCount rises only when
        // the build block runs.
        counters.widgetRequestCount++
        return widgetCache.getOrBuild(key, document.source().id(), document.source().version(), constraints) {
            counters.widgetBuildCount++
            // Lines of earlier inline models are dropped when one is rebuilt, so they do not pile up.
            lineCache.clear()
            val widget = buildInlineModel(
                document = document,
                style = theme,
                constraints = constraints,
                locale = locale,
                onLinkClick = onLinkClick,
                onFootnoteClick = onChecklistToggle,
                textMeasurer = measurer,
                density = density,
                textContext = context,
                viewContext = viewContext,
            )
            counters.elementCount += widget.elementCount()
            widget
        }
    }

    fun createLine(
        bounds: TextBounds,
        interactive: WidgetLayout,
        constraints: TextStyle,
        key: LayoutKey,
        density: Density,
        context: TextMeasurer,
        w: Float,
        maxLines: Int,
    ): InlineTextBlock {
        counters.lineRequestCount++
        return lineCache.getOrBuild(interactive, key, bounds.minWidth(), w, maxLines, constraints) {
            counters.lineBuildCount++
            layoutInlineText(
                annotated = interactive.inlineContent(),
                constraints = constraints,
                density = density,
                textContext = context,
                maxWidthPx = w,
                maxLines = maxLines,
            )
        }
    }

    /**
     * Returns the wrapped text height in whole pixels, rounded up.
     */
    fun measureHeight(
        bounds: TextBounds,
        interactive: WidgetLayout,
        constraints: TextStyle,
        key: LayoutKey,
        density: Density,
        context: TextMeasurer,
        maxLines: Int,
        overflowWidth: Int,
    ): Int {
        // Without a usable width, wrap at the widest line.
        val width = when {
            // Int.MAX_VALUE and non-positive widths count as unbounded. The floor of 1 keeps the
            // width positive when the content is empty.
            overflowWidth != Int.MAX_VALUE && overflowWidth > 0 -> overflowWidth

            else -> measureMaxLineWidth(
                annotated = interactive.inlineContent(),
                constraints = constraints,
                textContext = context,
            ).coerceAtLeast(1)
        }
        // Rounded up so a fractional height such as 37.2 reports 38 and never clips the last line.
        return ceil(
            createLine(
                bounds = bounds,
                interactive = interactive,
                constraints = constraints,
                key = key,
                density = density,
                context = context,
                w = width.toFloat(),
                maxLines = maxLines,
            ).height(),
        ).toInt()
    }
}
