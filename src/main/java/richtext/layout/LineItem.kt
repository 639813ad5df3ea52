package richtext.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import markdown.inline.LayoutId

/**
 * One piece of a wrapped line: a text run or an inline placeholder. id() is the source start.
 */
sealed interface LineItem {
    fun width(): Float

    fun height(): Float

    fun id(): Int?

    data class Text(
        val text: AnnotatedString,
        val widthPx: Float,
        val heightPx: Float,
        val baselinePx: Float,
        val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : LineItem {
        override fun width(): Float = widthPx

        override fun height(): Float = heightPx

        override fun id(): Int? = sourceStart

        fun baseline(): Float = baselinePx

        // The style of the run's first span, or an empty style for unstyled text.
        fun style(): SpanStyle = text.spanStyles.firstOrNull()?.item ?: SpanStyle()

        fun color(): Color = style().color
    }

    data class Inline(
        val runId: LayoutId,
        val widthPx: Float,
        val heightPx: Float,
        val impl: TextMetrics,
        val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : LineItem {
        override fun width(): Float = widthPx

        override fun height(): Float = heightPx

        override fun id(): Int? = sourceStart

        fun placeholderId(): LayoutId = runId

        fun sourceStart(): Int? = sourceStart

        fun sourceEnd(): Int? = sourceEnd
    }
}
