/*
 * Builds inline models from small documents and checks what each part yields: run styles merged
 * from annotations, clickable link ranges, CJK-aware trimming beside widgets, source offsets, and
 * placeholder sizes for measured widgets. Most tests go through the model helper, which passes
 * fixed style, constraint, density and measurer values into buildInlineModel. They then read the
 * result through its text, inlineContent and placeholders. Widgets that cannot be sized or
 * rendered are expected to appear as plain text instead of placeholders. The last tests call the
 * style and class parsers and the CJK classifier directly.
 */
package markdown.inline

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import chars.CharClassifier
import code.InlineCodeThemes
import code.inlineCodeSize
import defaults.TextDefaults
import directive.TextLocale
import model.Annotation
import model.Document
import model.ImageWidget
import model.InlineCodeWidget
import model.InlineWidgetElement
import model.RubyText
import model.SpanElement
import model.SpoilerWidget
import model.TextNode
import model.TextRun
import model.TextSplit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import render.TextRenderer
import richtext.layout.InlineElement
import richtext.layout.InlinePlaceholderLayoutSpec
import richtext.layout.LineItem
import richtext.layout.layoutInlineText
import testsupport.density
import testsupport.measurer
import testsupport.renderer
import theme.StyleSpec
import view.ViewContext
import kotlin.math.ceil

class InlineModelTest {
    /**
     * Only the class "warn" resolves, to red bold; any other class name finds no style.
     */
    private val spec = StyleSpec(classStyles = mapOf("warn" to SpanStyle(color = Color.Red, fontWeight = FontWeight.Bold)))
    private val constraints = TextStyle(fontSize = 16.sp)

    /**
     * The defaults give an empty locale with no directive renderers, no click callbacks, the
     * shared test renderer and a light ViewContext, so each test overrides only the input it
     * exercises.
     */
    private fun model(
        vararg children: SpanElement,
        locale: TextLocale = TextLocale(),
        onLink: ((String) -> Unit)? = null,
        onFootnote: ((String) -> Unit)? = null,
        textRenderer: TextRenderer = renderer,
        viewContext: ViewContext? = ViewContext(false),
    ) = buildInlineModel(Document(children.toList()), spec, constraints, locale, onLink, onFootnote, textRenderer, density, measurer, viewContext)

    /**
     * Merges every span that covers the index in list order, so a later span's set fields win; an
     * uncovered index gives an empty SpanStyle.
     */
    private fun AnnotatedString.styleAt(index: Int) =
        spanStyles.filter { index in it.start until it.end }.fold(SpanStyle()) { acc, range -> acc.merge(range.item) }

    /**
     * Looks the placeholder up by the widget's source id; getValue throws if the widget fell back
     * to text instead of becoming a placeholder.
     */
    private fun placeholder(widget: model.InlineWidget) = model(InlineWidgetElement(widget)).placeholders().getValue(LayoutId.ofSource(widget))

    @Test
    fun runsKeepTheirOrderAndEachAnnotationsStyle() {
        // Each type goes in its own one-character run, so character i carries exactly the style of
        // annotation i.
        val types = listOf("strong", "emphasis", "inserted", "kbd", "highlight", "underline", "strikethrough", "superscript", "subscript", "abbreviation", "html_code", "inline_html")
        val styled = Annotation("styled", mapOf("style" to "font-style: italic", "class" to "warn"))
        val annotations = types.map { Annotation(it) } + styled
        val text = model(*annotations.map { TextRun("x", listOf(it)) }.toTypedArray()).text
        assertEquals("x".repeat(annotations.size), text.text)
        annotations.forEachIndexed { index, annotation ->
            assertEquals(toRunStyle(annotation, spec), text.styleAt(index), annotation.type)
            // Catches a type that toRunStyle leaves unstyled, which would let the equality check
            // above pass without testing anything.
            assertNotEquals(SpanStyle(), text.styleAt(index), annotation.type)
        }
    }

    @Test
    fun linksFootnotesAndCitationsAreClickableAndAbbreviationsCarryTheirExpansion() {
        val clicked = mutableListOf<String>()
        val text = model(
            TextRun("link", listOf(Annotation("link", mapOf("target" to "https://a.test")))),
            TextRun("1", listOf(Annotation("footnote", mapOf("label" to "n1")))),
            TextRun("c", listOf(Annotation("citation"))),
            TextRun("HTML", listOf(Annotation("abbreviation", mapOf("fullText" to "HyperText")))),
            onLink = { clicked += "link:$it" },
            onFootnote = { clicked += "note:$it" },
        ).text
        val links = text.getLinkAnnotations(0, text.length)
        // Link, footnote and citation each get one link range matching their run; the
        // abbreviation, at 6 until 10, gets none.
        assertEquals(listOf(0 to 4, 4 to 5, 5 to 6), links.map { it.start to it.end })
        // Clicking all three records only two entries, so a citation click reaches neither onLink
        // nor onFootnote.
        links.forEach { (it.item as LinkAnnotation.Clickable).linkInteractionListener!!.onClick(it.item) }
        assertEquals(listOf("link:https://a.test", "note:n1"), clicked)
        assertEquals("citation", (links[2].item as LinkAnnotation.Clickable).tag)
        // The abbreviation's expansion is kept as a string annotation under the tag
        // "abbreviation".
        assertEquals(listOf("HyperText"), text.getStringAnnotations("abbreviation", 0, text.length).map { it.item })
    }

    @Test
    fun whitespaceBesideATextNodeIsTrimmedOnlyBesideCjk() {
        val node = InlineWidgetElement(TextNode("x"))
        val text = model(TextRun("a "), node, TextRun(" 漢 "), node, TextRun(" b")).text.text
        // The placeholder character stands in for each widget; the spaces after "a" and before "b"
        // stay, while the spaces touching 漢 are removed.
        assertEquals("a \uFFFD漢\uFFFD b", text)
    }

    @Test
    fun sourceOffsetsFollowTheTrimmedRunsAndAWordOverTwoStylesStaysWhole() {
        val node = InlineWidgetElement(TextNode("x"))
        val widget = model(TextRun("ab"), node, TextRun(" 字c"), TextRun("foo"))
        val elements = widget.inlineContent().elements
        // "ab" spans 0 to 2 and the widget takes no source; " 字c" starts at 2, loses its space
        // beside the CJK character so it starts at 3, and joins the unstyled "foo" in one element
        // that ends at 8.
        assertEquals(listOf(0 to 2, 2 to 2, 3 to 8), elements.map {
            when (it) {
                is InlineElement.TextRun -> it.sourceStart to it.sourceEnd
                is InlineElement.InlineRun -> it.sourceStart to it.sourceEnd
                else -> null
            }
        })
        val words = model(TextRun("aa foo"), TextRun("bar", listOf(Annotation("strong"))))
        // One pixel narrower than the whole text forces a break; "foo" and bold "bar" have no
        // space between them, so they must move to the next line together as one text item.
        val width = measurer.measure(words.text, constraints).size.width - 1f
        val lines = layoutInlineText(words.inlineContent(), constraints, density, measurer, width, Int.MAX_VALUE).lines
        assertEquals("foobar", (lines.last().items.single() as LineItem.Text).text.text)
    }

    @Test
    fun measuredWidgetsBecomePlaceholdersOfTheirSize() {
        val code = InlineCodeWidget("val x")
        val codeSize = inlineCodeSize("val x", InlineCodeThemes.resolve(ViewContext(false)), density, measurer)
        // Inline code width is rounded up to a whole pixel, while its height is kept as measured.
        assertEquals(InlinePlaceholderLayoutSpec("\uFFFD", ceil(codeSize.width), codeSize.height), placeholder(code))
        assertEquals(InlinePlaceholderLayoutSpec("\uFFFD", 40f, 24f), placeholder(ImageWidget("a.png", "a", null, 40, 24, emptyMap())))
        val defaultImage = placeholder(ImageWidget("a.png", "a", null, null, null, emptyMap()))
        // An image with no width or height takes the default size from TextDefaults.
        assertEquals(TextDefaults.defaultImageWidth.value to TextDefaults.defaultImageHeight.value, defaultImage.widthPx to defaultImage.heightPx)
        val rendered = renderer.render("x", options.TextMeasureRequest(spec.textNodeFontSize.sp, spec.textNodeColor))!!.size
        val node = placeholder(TextNode(" x "))
        // The node's spaces are trimmed before rendering, so " x " gets the size the renderer
        // gives for "x".
        assertEquals(rendered.width.toFloat() to rendered.height.toFloat(), node.widthPx to node.heightPx)
    }

    @Test
    fun spoilerRubyAndDirectiveSizesComeFromTheWeightedCharacterCount() {
        val spoiler = placeholder(SpoilerWidget("ab漢", Document(listOf(TextRun("ab漢")))))
        // These expected sizes are fixed numbers for the given strings; changing the weighting or
        // the test text changes them.
        assertEquals(10.6f, spoiler.widthPx, 0.001f)
        assertEquals(24f, spoiler.heightPx)
        val ruby = placeholder(RubyText("漢", "かん"))
        assertEquals(3.2f to 32f, ruby.widthPx to ruby.heightPx)
        val directive = TextSplit("badge", emptyMap(), "ab")
        // The directive becomes a placeholder only because the locale has a renderer registered
        // under its name, "badge".
        val widget = model(InlineWidgetElement(directive), locale = TextLocale(mapOf("badge" to { _ -> }))).placeholders().values.single()
        assertEquals(9.4f, widget.widthPx, 0.001f)
    }

    @Test
    fun widgetsThatCannotBeSizedOrRenderedFallBackToText() {
        // A null renderer result and a null ViewContext leave the text node and the inline code
        // unsized, and "unknown" has no renderer, so all three become text.
        val text = model(
            InlineWidgetElement(InlineCodeWidget("code")),
            InlineWidgetElement(TextSplit("unknown", emptyMap(), "dir")),
            InlineWidgetElement(TextNode("node")),
            textRenderer = { _, _ -> null },
            viewContext = null,
        )
        assertEquals("codedirnode", text.text.text)
        assertTrue(text.placeholders().isEmpty())
        assertEquals(spec.inlineCodeStyle, text.text.styleAt(0))
        // Offset 4 is the first character of "dir", right after the four characters of "code".
        val directive = text.text.styleAt(4)
        assertEquals(Triple(spec.linkColor, FontFamily.Monospace, 14.sp), Triple(directive.color, directive.fontFamily, directive.fontSize))
    }

    @Test
    fun styledRunsLetTheInlineStyleOverrideClassStyles() {
        val both = toRunStyle(Annotation("styled", mapOf("style" to "color: #00f", "class" to "warn")), spec)
        // The inline colour replaces the class's red, while the class's bold is kept.
        assertEquals(SpanStyle(color = Color.Blue, fontWeight = FontWeight.Bold), both)
        // An unparseable style and an unknown class both contribute nothing.
        assertEquals(SpanStyle(), toRunStyle(Annotation("styled", mapOf("style" to "nonsense", "class" to "unknown")), spec))
    }

    @Test
    fun styleAndClassAttributesAreParsed() {
        // Both px and sp lengths end up as sp, and weight 700 maps to FontWeight.Bold.
        val css = "color:#f00; background-color: green; font-weight: 700; font-style: italic; text-decoration: line-through; font-size: 12px"
        val expected = SpanStyle(
            color = Color.Red, background = Color.Green, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic,
            textDecoration = TextDecoration.LineThrough, fontSize = 12.sp,
        )
        assertEquals(expected, parseStyleAttribute(css))
        assertEquals(SpanStyle(color = Color(0xFFAABBCC), fontSize = 14.sp), parseStyleAttribute("color: #aabbcc; font-size: 14sp"))
        // A malformed colour together with an unsupported property gives null, not a partial
        // style.
        assertNull(parseStyleAttribute("color: #12; width: 3px"))
        // Splits on any run of whitespace, tabs included, and drops empty pieces.
        assertEquals(listOf("a", "b"), parseClassAttribute(" a \t b "))
        assertNull(resolveClassStyle(listOf("unknown"), spec))
    }

    /**
     * Han, kana, hangul, bopomofo, CJK punctuation and full-width Latin count as CJK; plain and
     * accented Latin letters, digits and spaces do not.
     */
    @Test
    fun cjkCharactersAreRecognised() {
        "漢ひカ한ㄅ。Ａ".forEach { assertTrue(CharClassifier.isCjk(it), "$it") }
        "aé1 ".forEach { assertFalse(CharClassifier.isCjk(it), "$it") }
    }
}
