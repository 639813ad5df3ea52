/*
 * Exercises the path from a document to positioned lines. It covers createLayout with padding and
 * the collapsed extra, the LayoutCache that reuses inline models and line layouts, createLayoutKey
 * equality, alignment offsets and height measurement. A LayoutKey built from the rendering inputs
 * and a LayoutCache are passed into every stage. createWidget gives the inline model that
 * createLine lays out and measureHeight sizes. The tests check when cached results come back as
 * the same instance and when a changed key, source, style, width or line limit builds new ones.
 */
package richtext.layout

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import directive.TextLocale
import markdown.inline.LayoutId
import markdown.inline.WidgetLayout
import markdown.inline.buildInlineModel
import model.Document
import model.ImageWidget
import model.InlineWidgetElement
import model.RubyText
import model.Source
import model.TextRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import placement.Padding
import placement.PositionedInlineRun
import placement.PositionedTextRun
import testsupport.density
import testsupport.measurer
import testsupport.renderer
import textbounds.TextBounds
import theme.StyleSpec
import kotlin.math.ceil

class LayoutPipelineTest {
    private val theme = StyleSpec()
    private val style = theme.textStyle
    private val locale = TextLocale()
    /**
     * One fixed TextBounds value is passed to every layout and measurement.
     */
    private val bounds = TextBounds(0L, IntSize(0, 0), 0, 0)
    /**
     * A 40 by 12 image, so its position in the line can be checked against a known height.
     */
    private val image = ImageWidget("a.png", "a", null, 40, 12)
    /**
     * The padding order is left, top, right, bottom, as the first test's numbers show.
     */
    private val pad = Padding(8f, 4f, 6f, 2f)

    // A fresh, equal StyleSpec each time: the theme enters the key by value.
    private fun key(d: Density = density, onLink: ((String) -> Unit)? = null) =
        createLayoutKey(StyleSpec(), null, locale, null, onLink, null, d, measurer, renderer)

    /**
     * 3 and 5 are the frame's x and y origin; each call gets a new LayoutCache, so nothing is
     * reused between calls.
     */
    private fun layout(doc: Document, frameW: Float, padding: Padding = pad, collapsed: Boolean = false, d: Density = density) =
        createLayout(bounds, doc, style, 3f, 5f, frameW, padding, theme, locale, renderer, d, measurer, LayoutCache(), key(d), isCollapsed = collapsed)

    /**
     * Builds or reuses the inline model for the document under the given key and style.
     */
    private fun LayoutCache.model(doc: Document, k: LayoutKey, s: TextStyle = style) =
        createWidget(doc, s, k, theme, locale, null, null, renderer, density, measurer, null)

    /**
     * Lays out or reuses the model's lines for a width and a line limit.
     */
    private fun LayoutCache.lines(m: WidgetLayout, k: LayoutKey, w: Float, maxLines: Int = Int.MAX_VALUE, s: TextStyle = style) =
        createLine(bounds, m, s, k, density, measurer, w, maxLines)

    @Test
    fun createLayoutPadsContentStacksLinesAndPlacesRuns() {
        val doc = Document(listOf(TextRun("Hello "), InlineWidgetElement(image), TextRun(" and more words to wrap over lines")))
        val r = layout(doc, 200f)
        // Content x is 3 plus the left 8, y is 5 plus the top 4, and width is 200 minus 8 and 6.
        assertEquals(listOf(11f, 9f, 186f), listOf(r.content.x, r.content.y, r.content.width))
        assertEquals(4f + r.content.height + 2f, r.frame.height, 1e-3f)
        assertTrue(r.lineBoxes.size > 1)
        var y = r.content.y
        // Lines stack from the content top with no gaps, and their heights add up to the content
        // height.
        for (line in r.lineBoxes) {
            assertEquals(y, line.rect.y, 1e-3f)
            y += line.rect.height
        }
        assertEquals(r.content.y + r.content.height, y, 1e-3f)
        val first = r.lineBoxes[0]
        val text = first.items[0] as PositionedTextRun
        // A text run's top is its line's baseline minus the measured first baseline of "Hello".
        assertEquals(first.baselineY - measurer.measure("Hello", style).firstBaseline, text.rect.y, 1e-3f)
        val inline = first.items[1] as PositionedInlineRun
        // The 12px image is centred vertically in its line.
        assertEquals(first.rect.y + (first.rect.height - 12f) / 2f, inline.rect.y, 1e-3f)
        assertEquals(image, inline.widget)
        assertEquals(LayoutId.ofSource(image), inline.placeholderId)
        // Padding of 16 on a 10px frame clamps the content width to 0 instead of letting it go
        // negative.
        assertEquals(0f, layout(doc, 10f, Padding(8f, 0f, 8f, 0f)).content.width)
        // At density 2 the collapsed extra (24dp + 8dp) is 64px.
        val c = layout(doc, 200f, collapsed = true, d = Density(2f))
        assertEquals(4f + c.content.height + 2f + 64f, c.frame.height, 1e-3f)
    }

    @Test
    fun aPlaceholderWhoseWidgetIsNotInTheDocumentFails() {
        val cache = LayoutCache()
        val k = key()
        val withImage = cache.model(Document(listOf(TextRun("a "), InlineWidgetElement(image))), k)
        // The model passed as interactive has a placeholder for the image, but the laid-out
        // document has no such widget, so layout fails with the placeholder id in the message.
        val e = assertThrows<IllegalStateException> {
            createLayout(bounds, Document(listOf(TextRun("a "))), style, 0f, 0f, 200f, theme = theme, interactive = withImage,
                density = density, context = measurer, cache = cache, key = k)
        }
        assertEquals("Missing inline widget for placeholder ${LayoutId.ofSource(image)}", e.message)
    }

    @Test
    fun alignmentOffsetFlipsStartAndEndWithDirection() {
        // With 10px of free space, Left, Right and Center ignore direction; Start, Justify and
        // Unspecified sit at the start edge and End at the opposite edge, and these swap in RTL.
        val cases = mapOf(
            TextAlign.Left to (0f to 0f), TextAlign.Right to (10f to 10f), TextAlign.Center to (5f to 5f),
            TextAlign.Start to (0f to 10f), TextAlign.End to (10f to 0f),
            TextAlign.Justify to (0f to 10f), TextAlign.Unspecified to (0f to 10f),
        )
        for ((align, expected) in cases) {
            assertEquals(expected.first, alignmentOffset(align.value, 10f, LayoutDirection.Ltr), "$align LTR")
            assertEquals(expected.second, alignmentOffset(align.value, 10f, LayoutDirection.Rtl), "$align RTL")
        }
    }

    @Test
    fun theInlineModelIsReusedForTheSameKeySourceAndConstraints() {
        val cache = LayoutCache()
        val k = key()
        val children = listOf(TextRun("Hello"))
        val m = cache.model(Document(children, Source("p", 1)), k)
        // An equal document with the same source, key and style returns the cached instance.
        assertSame(m, cache.model(Document(children, Source("p", 1)), k))
        // A different source line, or a different style below, builds a new model.
        assertNotSame(m, cache.model(Document(children, Source("p", 2)), k))
        assertNotSame(m, cache.model(Document(children, Source("p", 1)), k, TextStyle(fontSize = 20.sp)))
    }

    @Test
    fun linesAreReusedForEqualArgumentsAndRebuiltWithTheInlineModel() {
        val cache = LayoutCache()
        val k = key()
        val children = listOf(TextRun("Hello wide world"))
        val m = cache.model(Document(children, Source("p", 1)), k)
        val lines = cache.lines(m, k, 100f)
        // The same model, key, width and line limit return the cached lines; a change of width or
        // maxLines rebuilds them.
        assertSame(lines, cache.lines(m, k, 100f))
        assertNotSame(lines, cache.lines(m, k, 60f))
        assertNotSame(lines, cache.lines(m, k, 100f, maxLines = 1))
        // Building a model for another source makes the next request for the first model's lines
        // build them anew.
        cache.model(Document(children, Source("p", 2)), k)
        assertNotSame(lines, cache.lines(m, k, 100f))
        // Going back to a cached model gives its own lines, not the last model's.
        val other = cache.model(Document(listOf(TextRun("Bye"))), k)
        cache.lines(other, k, 100f)
        val again = cache.lines(cache.model(Document(children, Source("p", 1)), k), k, 100f)
        // The reused lines match the first layout, compared through their line widths.
        assertEquals(lines.lines.map { it.lineWidthPx }, again.lines.map { it.lineWidthPx })
    }

    @Test
    fun createLayoutKeyIsEqualForEqualInputsOnly() {
        val onLink: (String) -> Unit = {}
        val k = key(onLink = onLink)
        // Equal inputs, including the same onLink instance, give equal keys and hash codes.
        assertEquals(k, key(onLink = onLink))
        assertEquals(k.hashCode(), key(onLink = onLink).hashCode())
        // Density and font scale both enter the key.
        assertNotEquals(key(), key(Density(2f)))
        assertNotEquals(key(), key(Density(1f, 1.5f)))
        // Callbacks compare by identity, so an equal-looking new lambda makes a different key.
        assertNotEquals(k, key(onLink = { _: String -> }))
    }

    @Test
    fun measureHeightRoundsUpAndWrapsAtTheWidthOrTheWidestLine() {
        val cache = LayoutCache()
        val k = key()
        val s = TextStyle(fontSize = 16.sp, lineHeight = 30.5.sp)
        val m = cache.model(Document(listOf(TextRun("a sentence of several lines at sixty pixels"))), k, s)
        val wrapped = cache.lines(m, k, 60f, s = s)
        assertTrue(wrapped.lines.size > 1)
        // measureHeight at width 60 equals the wrapped lines' height rounded up.
        assertEquals(ceil(wrapped.height()).toInt(), cache.measureHeight(bounds, m, s, k, density, measurer, Int.MAX_VALUE, 60))
        // One line of 30.5px rounds up to 31.
        for (w in listOf(Int.MAX_VALUE, 0)) {
            assertEquals(31, cache.measureHeight(bounds, m, s, k, density, measurer, Int.MAX_VALUE, w))
        }
    }

    @Test
    fun indexWidgetsUsesTheIdsOfBuildInlineModel() {
        val ruby = RubyText("漢字", "かんじ")
        val doc = Document(listOf(InlineWidgetElement(image), TextRun(" and "), InlineWidgetElement(ruby)))
        // The keys must be the same LayoutIds that buildInlineModel gives its inline widgets, and
        // the values keep document order.
        val index = indexWidgets(doc)
        assertEquals(buildInlineModel(doc, theme, style, locale, null, null, renderer, density, measurer, null).inlineWidgets.keys, index.keys)
        assertEquals(listOf(image, ruby), index.values.toList())
    }
}
