/*
 * Builds a paragraph's inline model while writing its AnnotatedString. Every append goes to the
 * builder and, alongside it, to the element list that wrapping reads. Text becomes TextRun
 * elements, split at newlines and merged with the previous run when their source ranges touch. A
 * widget becomes one replacement character in the text, a size and a composable under its
 * LayoutId, and an InlineRun element. The offset counts source characters, so callers must append
 * in source order and pass each text's source length.
 */
package markdown.inline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import model.InlineWidget
import model.TextNode
import richtext.layout.InlineElement
import richtext.layout.InlinePlaceholderLayoutSpec

/**
 * Appends a paragraph's text and widgets to the builder and records them as inline elements, with
 * the placeholder size and the content of each widget.
 */
class WidthCalculator internal constructor(
    private val inlineWidgets: MutableMap<LayoutId, @Composable () -> Unit>,
    private val paragraphElements: MutableList<InlineElement>,
) {
    /**
     * Keeps insertion order, so placeholders come out in append order; a later widget with an
     * equal LayoutId overwrites the earlier one's size.
     */
    private val widths = LinkedHashMap<LayoutId, InlinePlaceholderLayoutSpec>()

    // The source offset that the next appended text counts from.
    private var offset = 0

    // The text run that the next text may join, until a widget, a newline or reset() closes it.
    private var openRun: InlineElement.TextRun? = null

    /**
     * Appends text whose source starts start characters after the running offset, then moves the
     * offset on by length.
     */
    fun appendText(builder: AnnotatedString.Builder, text: AnnotatedString, start: Int, length: Int) {
        builder.append(text)
        // Runs are placed at offset + start: text that starts 2 characters into a source at offset
        // 10 begins at 12.
        addRuns(text, offset + start)
        // The offset moves by the source length, not the appended length. Example: appending
        // "bold" with start 2 and length 8 at offset 0 makes a run 2..6 and leaves the offset at
        // 8.
        offset += length
    }

    /**
     * Appends fallback text in the given style, with no source offsets.
     */
    fun appendText(builder: AnnotatedString.Builder, text: String, style: SpanStyle) {
        builder.withStyle(style) { append(text) }
        // A null source start lets these runs merge only with an adjacent fallback run, because a
        // null end matches only a null start.
        addRuns(AnnotatedString(text, style), null)
    }

    /**
     * The text gets one replacement character per widget, so character positions after it shift by
     * one while the source offset stays put.
     */
    fun appendWidget(
        builder: AnnotatedString.Builder,
        origin: InlineWidget,
        width: Float,
        height: Float,
        content: @Composable () -> Unit,
    ) {
        val id = LayoutId.ofSource(origin)
        // Marks the id in the text so the inlineContent map given to BasicText can find this
        // placeholder by id.value.
        builder.appendInlineContent(id.value, ALTERNATE_TEXT)
        val placeholder = InlinePlaceholderLayoutSpec(ALTERNATE_TEXT, width, height)
        widths[id] = placeholder
        inlineWidgets[id] = content
        // The element covers an empty source range at the current offset, because appending a
        // widget doesn't advance it.
        paragraphElements.add(InlineElement.InlineRun(id, placeholder, offset, offset))
        // Closes the open run so text after the widget starts a new run instead of joining the one
        // before it.
        reset()
    }

    /**
     * Appends a text node as a widget of the rendered result's size that draws it.
     */
    fun appendWidget(builder: AnnotatedString.Builder, node: TextNode, result: TextLayoutResult, density: Density?) {
        // The placeholder takes the rendered layout's whole-pixel size and the content draws that
        // same layout, so the reserved box fits the text.
        appendWidget(builder, node, result.size.width.toFloat(), result.size.height.toFloat()) {
            Canvas(Modifier.fillMaxSize()) { drawText(result) }
        }
    }

    /**
     * Only clears the open run; the elements, the sizes and the offset stay as they are.
     */
    fun reset() {
        openRun = null
    }

    internal fun widths(): Map<LayoutId, InlinePlaceholderLayoutSpec> = widths

    /**
     * Returns the map handed in at construction, so it also holds entries added by anything else
     * that shares it.
     */
    fun inlineWidgets(): Map<LayoutId, @Composable () -> Unit> = inlineWidgets

    // Splits the text at '\n' into runs with a Newline between, joining the first piece to the
    // open run where that run ends where the piece starts.
    private fun addRuns(text: AnnotatedString, sourceStart: Int?) {
        // pieceStart is where each piece begins in the text; it steps over the '\n' that split
        // removed.
        var pieceStart = 0
        // Example: "ab\ncd" at source 10 gives a run ab 10..12, then a Newline, then a run cd
        // 13..15.
        text.text.split('\n').forEachIndexed { index, piece ->
            if (index > 0) {
                // Every newline adds an element and closes the open run, even around empty pieces,
                // so "a\n\nb" puts two Newlines between its runs.
                paragraphElements.add(InlineElement.Newline)
                reset()
            }
            // An empty piece adds no run, so a text of just "\n" adds only a Newline.
            if (piece.isNotEmpty()) {
                // subSequence keeps the span styles that fall in this range.
                val pieceText = text.subSequence(pieceStart, pieceStart + piece.length)
                val start = sourceStart?.plus(pieceStart)
                val open = openRun
                // Merging needs contiguous source: an open run 4..8 followed by a piece of length
                // 3 starting at 8 becomes one run 4..11.
                val run = if (open != null && open.sourceEnd == start) {
                    // The open run is always the last element at this point, because every append
                    // either makes its run the open one or resets it.
                    paragraphElements.removeAt(paragraphElements.lastIndex)
                    InlineElement.TextRun(open.annotated + pieceText, open.sourceStart, start?.plus(piece.length))
                } else {
                    InlineElement.TextRun(pieceText, start, start?.plus(piece.length))
                }
                paragraphElements.add(run)
                openRun = run
            }
            // The + 1 steps over the newline removed by split.
            pieceStart += piece.length + 1
        }
    }

    private companion object {
        /**
         * U+FFFD, the Unicode replacement character, is both the text that stands in for each
         * widget and its placeholder's alternate text.
         */
        const val ALTERNATE_TEXT = "\uFFFD"
    }
}
