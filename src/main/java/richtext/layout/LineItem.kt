/*
 * The pieces a wrapped line is made of. A Text holds a slice of styled text with its own baseline,
 * and an Inline holds a widget's placeholder by LayoutId. Both expose their size and source start
 * through the shared accessors. id() returns that source start, which is null for text with no
 * source.
 */
package richtext.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import markdown.inline.LayoutId

/**
 * One piece of a wrapped line: a text run or an inline placeholder. id() is the source start.
 */
sealed interface LineItem {
    val widthPx: Float
    val heightPx: Float
    val sourceStart: Int?

    fun width(): Float = widthPx

    fun height(): Float = heightPx

    fun id(): Int? = sourceStart

    data class Text(
        val text: AnnotatedString,
        override val widthPx: Float,
        override val heightPx: Float,
        val baselinePx: Float,
        override val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : LineItem {
        fun baseline(): Float = baselinePx

        // The style of the run's first span, or an empty style for unstyled text.
        fun style(): SpanStyle = text.spanStyles.firstOrNull()?.item ?: SpanStyle()

        /**
         * The colour of the first span only: a run styled across several spans reports just the
         * first, and unstyled text gives Color.Unspecified.
         */
        fun color(): Color = style().color
    }

    data class Inline(
        val runId: LayoutId,
        override val widthPx: Float,
        override val heightPx: Float,
        val placeholder: TextMetrics,
        override val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : LineItem {
        fun placeholderId(): LayoutId = runId

        fun sourceStart(): Int? = sourceStart

        fun sourceEnd(): Int? = sourceEnd
    }
}
