/*
 * Composes a paragraph from its inline model. buildInlineModel turns the document into styled text
 * with one placeholder character per widget. Each placeholder's pixel size becomes an
 * InlineTextContent, which BasicText reserves and fills with the widget's composable.
 * InlineRubyText separately stacks a half-size annotation over its base text.
 */
package markdown.inline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import directive.TextLocale
import model.Document
import render.TextRenderer
import theme.StyleSpec
import view.ViewContext

/**
 * Shows a document's inline model: its styled text with each widget in a placeholder of its size.
 * Density and measurer come from the composition where they are null.
 */
@Composable
fun InlineRenderers(
    document: Document,
    style: StyleSpec,
    constraints: TextStyle,
    locale: TextLocale,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    textMeasurer: TextRenderer,
    density: Density?,
    textContext: TextMeasurer?,
    viewContext: ViewContext?,
) {
    val resolvedDensity = density ?: LocalDensity.current
    // When no measurer is given, rememberTextMeasurer supplies one that is kept across
    // recompositions at this position.
    val model = buildInlineModel(
        document, style, constraints, locale, onLinkClick, onFootnoteClick, textMeasurer,
        resolvedDensity, textContext ?: rememberTextMeasurer(), viewContext,
    )
    // Pixel sizes become sp through the same density that built the model, so at density 2 a 40 px
    // wide widget reserves 20 sp; each widget is centred vertically on its line.
    val inlineContent = model.placeholders().mapValues { (id, placeholder) ->
        val size = with(resolvedDensity) { Placeholder(placeholder.widthPx.toSp(), placeholder.heightPx.toSp(), PlaceholderVerticalAlign.Center) }
        // The widget is looked up by id only when drawn; a missing entry leaves the reserved space
        // empty.
        InlineTextContent(size) { model.inlineWidgets[id]?.invoke() }
    }.mapKeys { it.key.value }
    // The keys are the LayoutId strings, and they must match the ids written into model.text for a
    // placeholder to show its content.
    BasicText(model.text, style = constraints, inlineContent = inlineContent)
}

/**
 * The annotation in small type centred above the base text.
 */
@Composable
fun InlineRubyText(base: String, annotation: String, style: StyleSpec) {
    // The annotation is emitted first so it sits above the base text, and both are centred on the
    // wider of the two.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Example: 16 sp base text gives 8 sp ruby. The multiplication needs the theme's font size
        // to be set.
        BasicText(annotation, style = style.textStyle.copy(fontSize = style.textStyle.fontSize * 0.5f))
        BasicText(base, style = style.textStyle)
    }
}
