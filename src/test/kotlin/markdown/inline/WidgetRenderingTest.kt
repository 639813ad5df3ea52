/*
 * Draws each kind of inline widget into an offscreen Compose scene and checks either the pixels or
 * the data handed to the renderers. The widget helper builds an inline model around a single
 * widget and takes that widget's composable from inlineWidgets. The draw helper then places the
 * composable over a white background in a 200 by 60 scene. Inline code, images, spoilers, ruby,
 * directives and text nodes each get their own test.
 */
package markdown.inline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import code.InlineCodeThemes
import directive.TextLocale
import model.Document
import model.ImageWidget
import model.InlineCodeWidget
import model.InlineWidget
import model.InlineWidgetElement
import model.RubyText
import model.SpoilerWidget
import model.TextNode
import model.TextRun
import model.TextSplit
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import payload.DirectiveData
import testsupport.density
import testsupport.measurer
import testsupport.renderer
import theme.ImageParams
import theme.LocalImageRenderer
import theme.StyleSpec
import view.ViewContext
import java.io.File

class WidgetRenderingTest {
    /**
     * ARGB of the light inline code background, used to spot code drawn inside a spoiler.
     */
    private val light = InlineCodeThemes.resolve(ViewContext(false)).background.toArgb()

    /**
     * getValue throws if the widget gets no composable, so every test here relies on the widget
     * being renderable.
     */
    private fun widget(w: InlineWidget, style: StyleSpec = StyleSpec(), locale: TextLocale = TextLocale(), dark: Boolean = false) =
        buildInlineModel(Document(listOf(InlineWidgetElement(w))), style, TextStyle(fontSize = 16.sp), locale, null, null, renderer, density, measurer, ViewContext(dark))
            .inlineWidgets.getValue(LayoutId.ofSource(w))

    private fun draw(content: @Composable () -> Unit): Bitmap = Bitmap.makeFromImage(
        renderComposeScene(200, 60, density) { Box(Modifier.fillMaxSize().background(Color.White)) { content() } })

    /**
     * Yields (x, y, ARGB) for every pixel of the chosen rows.
     */
    private fun Bitmap.pixels(rows: IntRange = 0 until height) = rows.flatMap { y -> (0 until width).map { x -> Triple(x, y, getColor(x, y)) } }

    /**
     * Counts as dark when each of the red, green and blue channels is below 96, whatever the
     * alpha.
     */
    private fun isDark(c: Int) = (c shr 16 and 0xFF) < 96 && (c shr 8 and 0xFF) < 96 && (c and 0xFF) < 96

    @Test
    fun inlineCodeDrawsOnItsThemeBackground() = listOf(false, true).forEach { dark ->
        val bitmap = draw { widget(InlineCodeWidget("val x"), dark = dark)() }
        // Pixel (1, 1) lies inside the code chip, so it shows the theme's background in both light
        // and dark.
        assertEquals(InlineCodeThemes.resolve(ViewContext(dark)).background.toArgb(), bitmap.getColor(1, 1))
    }

    @Test
    fun imageGoesToProvidedRendererElseDefaultImage(@TempDir dir: File) {
        val image = ImageWidget(File(dir, "p.png").path, "alt", "title", 20, 10, mapOf("k" to "v"))
        var captured: ImageParams? = null
        // With LocalImageRenderer provided, the widget passes its parameters there instead of
        // loading the file itself.
        draw { CompositionLocalProvider(LocalImageRenderer provides { params, _ -> captured = params }) { widget(image)() } }
        assertEquals(ImageParams(image.url, "alt", "title", 20, 10, mapOf("k" to "v")), captured)

        // A solid 8 by 8 PNG; pixel (10, 5) lies outside it, so the check also needs the image to
        // be drawn across the widget's 20 by 10 box.
        val png = Surface.makeRasterN32Premul(8, 8).apply { canvas.clear(0xFF2060A0.toInt()) }.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
        File(image.url).writeBytes(png)
        // Both a plain path and a file URI must load.
        for (url in listOf(image.url, File(image.url).toURI().toString())) {
            assertEquals(0xFF2060A0.toInt(), draw { widget(image.copy(url = url))() }.getColor(10, 5), url)
        }
        // A missing file draws the light-gray fallback.
        assertEquals(Color.LightGray.toArgb(), draw { widget(image.copy(url = File(dir, "none.png").path))() }.getColor(0, 0))
    }

    @Test
    fun spoilerShowsChildrenWithTheirWidgets() {
        val spoiler = SpoilerWidget("see x", Document(listOf(TextRun("see "), InlineWidgetElement(InlineCodeWidget("x")))))
        // The spoiler draws its children, including the nested inline code, whose background
        // colour shows up.
        assertTrue(draw { widget(spoiler)() }.pixels().any { it.third == light })
    }

    @Test
    fun rubyTextShowsAnnotationAboveBase() {
        val bitmap = draw { widget(RubyText("BASE", "ab"))() }
        // Rows above the height of "ab" at 8sp count as annotation, and the rest as base text.
        val split = measurer.measure("ab", TextStyle(fontSize = 8.sp)).size.height
        fun inkWidth(rows: IntRange) = bitmap.pixels(rows).filter { isDark(it.third) }.map { it.first }.let { xs -> if (xs.isEmpty()) 0 else xs.max() - xs.min() + 1 }
        val top = inkWidth(0 until split)
        val bottom = inkWidth(split until bitmap.height)
        // The annotation must leave some ink yet be less than half as wide as the base.
        assertTrue(top in 1 until bottom / 2, "annotation ink $top, base ink $bottom")
    }

    @Test
    fun directiveCallsItsRendererWithNameAttributesAndContent() {
        var captured: DirectiveData? = null
        val badge: @Composable (DirectiveData) -> Unit = { captured = it }
        draw { widget(TextSplit("badge", mapOf("k" to "v"), "new"), locale = TextLocale(mapOf("badge" to badge)))() }
        assertEquals(DirectiveData("badge", mapOf("k" to "v"), "new"), captured)
    }

    @Test
    fun textNodeDrawsItsRenderedResult() {
        val bitmap = draw { widget(TextNode("HELLO"), style = StyleSpec(textNodeColor = Color.Red))() }
        // Strong red with little green or blue shows that the node was drawn in textNodeColor.
        assertTrue(bitmap.pixels().any { (_, _, c) -> (c shr 16 and 0xFF) > 200 && (c shr 8 and 0xFF) < 80 && (c and 0xFF) < 80 })
    }
}
