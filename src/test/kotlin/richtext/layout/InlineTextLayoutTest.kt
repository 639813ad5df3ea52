/*
 * Runs layoutInlineText over hand-built text runs, inline runs and newlines and checks the lines
 * it produces. The cases cover word wrapping, forced splits by code point, blank lines, inline run
 * heights, line limits and baseline placement. Inline runs are built directly with fixed sizes, so
 * no inline model is involved. The remaining tests cover measureMaxWordWidth, measureMaxLineWidth,
 * resetLineHeight and resolveLineHeightPx.
 */
package richtext.layout

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import markdown.inline.LayoutId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertTimeoutPreemptively
import testsupport.density
import testsupport.measurer
import java.time.Duration

class InlineTextLayoutTest {
    private val style = TextStyle(fontSize = 16.sp)

    /**
     * The source range runs from start to start plus length; a null start gives a run with no
     * source offsets.
     */
    private fun text(s: String, start: Int? = 0) = InlineElement.TextRun(AnnotatedString(s), start, start?.plus(s.length))

    /**
     * Inline runs get a zero source range, so these tests ignore their offsets.
     */
    private fun inline(id: String, w: Float, h: Float) =
        InlineElement.InlineRun(LayoutId(id), InlinePlaceholderLayoutSpec("?", w, h), 0, 0)

    private fun layout(vararg elements: InlineElement, width: Float = 1000f, maxLines: Int = Int.MAX_VALUE, style: TextStyle = this.style) =
        layoutInlineText(InlineContent(elements.toList()), style, density, measurer, width, maxLines)

    private fun width(s: String) = measurer.measure(s, style).size.width.toFloat()

    /**
     * Joins each line's text items and drops its inline items.
     */
    private fun InlineTextBlock.texts() = lines.map { line -> line.items.filterIsInstance<LineItem.Text>().joinToString("") { it.text.text } }

    @Test
    fun fittingTextStaysOnOneLine() {
        val block = layout(text("hello world"))
        assertEquals(listOf("hello world"), block.texts())
        assertEquals(width("hello world"), block.lines.single().lineWidthPx)
        // The block is as wide as the available width, not as its widest line.
        assertEquals(1000f, block.widthPx)
    }

    @Test
    fun longerTextBreaksAtWordsAndDropsLeadingSpaces() {
        // The three spaces are not carried onto the second line, so it starts at "world"; its
        // source start is 8, after five letters and three spaces.
        val block = layout(text("hello   world"), width = width("hello world") - 1f)
        assertEquals(2, block.lines.size)
        assertTrue(block.texts()[0].startsWith("hello"))
        val second = block.lines[1].items.single() as LineItem.Text
        assertEquals("world", second.text.text)
        assertEquals(8, second.sourceStart)
    }

    @Test
    fun wordWiderThanTheLineIsForcedOneCodePointAtATime() {
        val block = layout(text("a\uD83D\uDE00b"), width = 1f)
        // At one pixel each code point goes on its own line, and the surrogate pair stays whole.
        assertEquals(listOf("a", "\uD83D\uDE00", "b"), block.texts())
        // Each item's id is its source start, so the emoji covers offsets 1 and 2 and "b" begins
        // at 3.
        assertEquals(listOf(0, 1, 3), block.lines.map { it.items.single().id() })
        // The line break fits "ab😀 " at the rounded-up width, so the search must step past the pair.
        val pair = assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            // The timeout turns a stuck search into a failure instead of a hang.
            layout(text("ab\uD83D\uDE00 cd"), width = width("ab\uD83D\uDE00") - 0.5f)
        }
        assertEquals("ab", pair.texts().first())
    }

    @Test
    fun newlinesMakeLinesAndBlankLinesKeepTheReferenceHeight() {
        val block = layout(text("a"), InlineElement.Newline, InlineElement.Newline, text("b"))
        assertEquals(listOf("a", "", "b"), block.texts())
        // The blank line keeps 24px, which is 1.5 times the 16sp font at one pixel per sp, as
        // resolveLineHeightPx gives when no line height is set.
        assertEquals(24f, block.lines[1].lineHeightPx)
    }

    @Test
    fun inlineRunsWrapAndZeroSizedOnesAreSkipped() {
        // The zero-width run is dropped, and 60 plus 50 exceeds 100, so "b" wraps.
        val block = layout(inline("a", 60f, 10f), inline("zero", 0f, 10f), inline("b", 50f, 30f), width = 100f)
        assertEquals(listOf(listOf("a"), listOf("b")), block.lines.map { line -> line.items.map { (it as LineItem.Inline).runId.value } })
        // Each line is at least the 24px reference height and grows to its tallest run: 10px gives
        // 24, and 30px gives 30.
        assertEquals(listOf(24f, 30f), block.lines.map { it.lineHeightPx })
    }

    @Test
    fun maxLinesStopsAndEmptyLimitsGiveAnEmptyBlock() {
        assertEquals(listOf("a", "b"), layout(text("a"), InlineElement.Newline, text("b"), InlineElement.Newline, text("c"), maxLines = 2).texts())
        // A negative width collapses the block to zero width, while maxLines 0 keeps the width but
        // lays out no lines.
        assertEquals(InlineTextBlock(0f, 0f, lines = emptyList()), layout(text("a"), width = -5f))
        assertEquals(InlineTextBlock(100f, 0f, lines = emptyList()), layout(text("a"), width = 100f, maxLines = 0))
    }

    @Test
    fun linesCentreTheirTextInTheLineHeightAndBaselinesAddUp() {
        val tall = style.copy(lineHeight = 30.sp)
        val block = layout(text("ab"), InlineElement.Newline, text("cd"), style = tall)
        val measured = measurer.measure("ab", style)
        // Text is measured without the 30sp line height and centred in each 30px line, so the
        // baseline is the centring offset plus the measured first baseline.
        val baseline = (30f - measured.size.height) / 2f + measured.firstBaseline
        assertEquals(listOf(30f, 30f), block.lines.map { it.lineHeightPx })
        assertEquals(60f, block.heightPx)
        assertEquals(baseline, block.firstBaselinePx!!, 0.01f)
        // The last baseline sits one full line below the first.
        assertEquals(30f + baseline, block.lastBaselinePx!!, 0.01f)
    }

    @Test
    fun maxWordAndMaxLineWidthsCountInlineRuns() {
        val content = InlineContent(listOf(text("aa bbbb"), inline("i", 5f, 5f), InlineElement.Newline, text("c")))
        // The result equals the width of "bbbb" alone, truncated by toInt.
        assertEquals(width("bbbb").toInt(), measureMaxWordWidth(content, style, measurer))
        // The first line is "aa bbbb" plus the 5px inline run; the "c" line is narrower.
        assertEquals((width("aa bbbb") + 5f).toInt(), measureMaxLineWidth(content, style, measurer))
    }

    @Test
    fun lineHeightIsResetForMeasuringAndResolvedInPixels() {
        assertEquals(TextUnit.Unspecified, resetLineHeight(style.copy(lineHeight = 20.sp)).lineHeight)
        // A style with no line height is returned as the same instance.
        assertSame(style, resetLineHeight(style))
        val twice = Density(2f)
        // An explicit line height scales by density: 20sp times 2 gives 40.
        assertEquals(40f, resolveLineHeightPx(TextStyle(fontSize = 10.sp, lineHeight = 20.sp), twice))
        // Without a line height it falls back to 1.5 times the font size: 10sp times 1.5 times 2
        // gives 30.
        assertEquals(30f, resolveLineHeightPx(TextStyle(fontSize = 10.sp), twice))
        // No font size and no line height give 0.
        assertEquals(0f, resolveLineHeightPx(TextStyle(), twice))
    }
}
