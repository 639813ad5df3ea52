/*
 * Runs the inline pipeline end to end on one paragraph that holds every inline kind: annotated
 * text runs, a text node, inline code, an image, a spoiler, ruby and two directives. It builds one
 * measurer at density 1, wraps it as the TextRenderer, then builds a layout key and a layout at
 * 320 px and prints each line box with its items. Finally it composes the same document through
 * InlineRenderers in an offscreen scene and writes the frame as a PNG. The printed layout and the
 * picture come from two separate passes over the same inputs.
 */
package example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.use
import directive.TextLocale
import markdown.inline.InlineRenderers
import model.Annotation
import model.Document
import model.ImageWidget
import model.InlineCodeWidget
import model.InlineWidgetElement
import model.RubyText
import model.SpoilerWidget
import model.TextNode
import model.TextRun
import model.TextSplit
import org.jetbrains.skia.EncodedImageFormat
import placement.Padding
import placement.PositionedInlineRun
import placement.PositionedTextRun
import render.TextRenderer
import richtext.layout.LayoutCache
import richtext.layout.createLayout
import richtext.layout.createLayoutKey
import textbounds.TextBounds
import theme.StyleSpec
import view.ViewContext
import java.io.File

/**
 * Lays out one paragraph with every kind of inline node, prints its lines, and draws it to a PNG
 * file (the first argument, or example.png).
 */
fun main(args: Array<String>) {
    // At density 1, dp, sp and px are equal, so the 8.dp scene padding matches the 8 px layout
    // padding and the printed rects read directly.
    val density = Density(1f)
    // One measurer serves as the text context for layout, for text-node rendering and for drawing,
    // so all three measure alike.
    val context = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
    // Text nodes are measured with only the requested font size and colour; no other style reaches
    // them.
    val renderer = TextRenderer { text, request ->
        context.measure(text, TextStyle(fontSize = request.fontSize, color = request.color))
    }
    // All defaults, so classStyles is empty and no class attribute would resolve to a style.
    val theme = StyleSpec()
    // Light theme, so anything resolved from this context, such as InlineCodeThemes, picks its
    // light palette.
    val viewContext = ViewContext(darkTheme = false)
    // Only "badge" has an entry; the document's "unknown" directive has none, so rendererFor
    // returns null for it.
    val locale = TextLocale(
        mapOf(
            "badge" to { data ->
                Box(Modifier.background(Color(0xFF2E7D32)).padding(2.dp)) {
                    // Draws the directive's content, "new" for the badge below, in white on the
                    // green box.
                    BasicText(data.content, style = TextStyle(color = Color.White))
                }
            },
        ),
    )
    val onLinkClick: (String) -> Unit = { println("link: $it") }
    val onFootnoteClick: (String) -> Unit = { println("footnote: $it") }
    // The document gets no explicit source, so its cache id is the children's toString and its
    // version is 0. Annotations carry their data in attributes: the link's target, the footnote's
    // label, the abbreviation's full text.
    val document = Document(
        listOf(
            TextRun("Markdown with "),
            TextRun("bold", listOf(Annotation("strong"))),
            TextRun(", "),
            TextRun("italic", listOf(Annotation("emphasis"))),
            TextRun(" and "),
            TextRun("a link", listOf(Annotation("link", mapOf("target" to "https://example.org")))),
            TextRun("1", listOf(Annotation("footnote", mapOf("label" to "1")))),
            TextRun(". The "),
            TextRun("HTML", listOf(Annotation("abbreviation", mapOf("fullText" to "HyperText Markup Language")))),
            TextRun(" spec, 漢字 "),
            InlineWidgetElement(TextNode("x²")),
            TextRun(" かな, code "),
            InlineWidgetElement(InlineCodeWidget("val x = 1")),
            TextRun(", an image "),
            InlineWidgetElement(ImageWidget("missing.png", "picture", "A picture", 40, 24)),
            TextRun(", a spoiler "),
            InlineWidgetElement(SpoilerWidget("hidden", Document(listOf(TextRun("hidden"))))),
            TextRun(", ruby "),
            InlineWidgetElement(RubyText("漢字", "かんじ")),
            TextRun(", directives "),
            InlineWidgetElement(TextSplit("badge", emptyMap(), "new")),
            TextRun(" and "),
            InlineWidgetElement(TextSplit("unknown", emptyMap(), "plain")),
            TextRun("."),
        ),
    )

    // The same width sets the bounds, the frame and the scene width.
    val frameWidth = 320f
    // The key is built from the same theme, locale, callbacks, density and measurers that
    // createLayout receives below.
    val key = createLayoutKey(theme, viewContext, locale, null, onLinkClick, onFootnoteClick, density, context, renderer)
    // Bounds at offset 0, 320 wide, with height and minimum width 0. A fresh LayoutCache means
    // nothing carries over from an earlier run.
    val layout = createLayout(
        bounds = TextBounds(0L, IntSize(frameWidth.toInt(), 0), 0, frameWidth.toInt()),
        document = document,
        constraints = theme.textStyle,
        originX = 0f,
        originY = 0f,
        frameW = frameWidth,
        padding = Padding(8f, 8f, 8f, 8f),
        theme = theme,
        locale = locale,
        measurer = renderer,
        density = density,
        context = context,
        cache = LayoutCache(),
        key = key,
        viewContext = viewContext,
        onLinkClick = onLinkClick,
        onChecklistToggle = onFootnoteClick,
    )
    // The frame's height also sets the scene height below.
    println("frame ${layout.frame}")
    layout.lineBoxes.forEachIndexed { index, line ->
        println("line $index ${line.rect} baseline ${line.baselineY}")
        for (item in line.items) {
            // PositionedItem is sealed with exactly these two kinds, so a new kind needs a branch
            // here.
            when (item) {
                is PositionedTextRun -> println("  text at ${item.rect} source ${item.id}")
                is PositionedInlineRun -> println("  inline ${item.widget} at ${item.rect}")
            }
        }
    }

    // The test passes a temporary file as the first argument.
    val file = File(args.firstOrNull() ?: "example.png")
    // The height is the frame height truncated to whole pixels, plus 40 px of slack; use closes
    // the scene once the file is written.
    ImageComposeScene(frameWidth.toInt(), layout.frame.height.toInt() + 40, density).use { scene ->
        scene.setContent {
            // White background and 8.dp padding, matching the layout's 8 px padding at density 1.
            Box(Modifier.background(Color.White).padding(8.dp)) {
                // Draws the document again through the composable path with the same inputs, not
                // from the printed line boxes.
                InlineRenderers(document, theme, theme.textStyle, locale, onLinkClick, onFootnoteClick, renderer, density, context, viewContext)
            }
        }
        // render() draws a single frame; encodeToData returns nullable data, and !! throws if PNG
        // encoding yields none.
        file.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
    println("drawn to ${file.absolutePath}")
}
