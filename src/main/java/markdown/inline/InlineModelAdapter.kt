/*
 * Turns a parsed document's inline children into one AnnotatedString for Compose text, plus sized
 * placeholders for content drawn by composables. buildInlineModel creates a single WidthCalculator
 * and builder, and appendNodes walks the children in order through both. Text runs go through
 * appendText, which folds their annotations into a style and wraps them in link, footnote,
 * citation or abbreviation markers. Each widget kind goes through appendNode to its own appender,
 * which reserves a width and height and registers a composable renderer. Spoiler, directive and
 * ruby sizes are estimated from a weighted character count rather than measured.
 */
package markdown.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chars.CharClassifier
import code.InlineCodeRenderer
import code.InlineCodeTheme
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
import options.TextMeasureRequest
import richtext.layout.InlineElement
import richtext.layout.InlineContent
import payload.DirectiveData
import render.TextRenderer
import theme.DefaultImage
import theme.ImageParams
import theme.LocalImageRenderer
import theme.StyleSpec
import view.ViewContext
import kotlin.math.ceil

fun buildInlineModel(
    document: Document,
    style: StyleSpec,
    constraints: TextStyle,
    locale: TextLocale,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    textMeasurer: TextRenderer,
    density: Density,
    textContext: TextMeasurer,
    viewContext: ViewContext?,
): WidgetLayout {
    // This list is handed to the calculator and read again only after every node has been
    // appended, so it must not be wrapped any earlier.
    val paragraphElements = mutableListOf<InlineElement>()
    // A linked map keeps the widgets in the order they were appended.
    val calculator = WidthCalculator(inlineWidgets = linkedMapOf(), paragraphElements = paragraphElements)
    val builder = AnnotatedString.Builder()
    // Every text run and widget must go through this one builder and calculator, so text offsets
    // and widget entries stay in step.
    appendNodes(builder, document, style, constraints, calculator, locale, onLinkClick, onFootnoteClick, textMeasurer, density, textContext, viewContext)
    val text = builder.toAnnotatedString()
    return WidgetLayout(text, calculator.widths(), InlineContent(paragraphElements), calculator.inlineWidgets())
}

fun appendNodes(
    builder: AnnotatedString.Builder,
    document: Document,
    style: StyleSpec,
    constraints: TextStyle,
    calculator: WidthCalculator,
    locale: TextLocale,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    textMeasurer: TextRenderer,
    density: Density,
    textContext: TextMeasurer,
    viewContext: ViewContext?,
) {
    // Children are visited in order, and each text run looks at its neighbours to decide whether
    // to trim.
    val children = document.children
    children.forEachIndexed { index, node ->
        when (node) {
            is TextRun -> {
                // Only plain runs are trimmed; widget elements are passed on as they are.
                val trimmed = trimAdjacentWhitespace(document.children, index, node)
                // Only whitespace comes before the trimmed text, so indexOf returns the number of
                // leading characters removed. For example, " 中文" trimmed to "中文" gives a start of
                // 1 and a length of 3. coerceAtLeast(0) turns a -1 result into 0.
                appendText(builder, trimmed, style, calculator, onLinkClick, onFootnoteClick, node.text.indexOf(trimmed.text).coerceAtLeast(0), node.text.length)
            }
            is InlineWidgetElement -> appendNode(builder, node, style, constraints, calculator, locale, onLinkClick, onFootnoteClick, textMeasurer, density, textContext, viewContext)
        }
    }
}

/**
 * Trims the whitespace of a [TextRun] on the side that touches an adjacent
 * [TextNode] when the nearest non-whitespace character on that side is CJK.
 */
private fun trimAdjacentWhitespace(
    children: List<SpanElement>,
    index: Int,
    run: TextRun,
): TextRun {
    val text = run.text
    // An empty run has nothing to trim and is returned as it is.
    if (text.isEmpty()) return run

    val prev = children.getOrNull(index - 1)
    val next = children.getOrNull(index + 1)
    val prevIsText = prev.isTextNode()
    val nextIsText = next.isTextNode()

    // Left trimming needs all of these: a TextNode widget just before the run, a leading
    // whitespace character, and a CJK first non-whitespace character. For " 中文 " after a TextNode,
    // all three hold.
    val trimLeft = prevIsText && text.firstOrNull()?.isWhitespace() == true
            && text.firstOrNull { !it.isWhitespace() }?.let { CharClassifier.isCjk(it) } == true
    // This mirrors the left check on the right side. If the next sibling is not a TextNode, " 中文 "
    // becomes "中文 ".
    val trimRight = nextIsText && text.lastOrNull()?.isWhitespace() == true
            && text.lastOrNull { !it.isWhitespace() }?.let { CharClassifier.isCjk(it) } == true

    if (!trimLeft && !trimRight) return run

    val trimmed = when {
        trimLeft && trimRight -> text.trim()
        trimLeft -> text.trimStart()
        else -> text.trimEnd()
    }
    // The original instance is returned when trimming changed nothing, which avoids a copy.
    return if (trimmed == text) run else run.copy(text = trimmed)
}

/**
 * True only for an inline widget element that wraps a TextNode. A null neighbour at either end of
 * the list gives false.
 */
private fun SpanElement?.isTextNode(): Boolean =
    this is InlineWidgetElement && widget is TextNode

private fun appendText(builder: AnnotatedString.Builder, run: TextRun, style: StyleSpec, calculator: WidthCalculator, onLinkClick: ((String) -> Unit)?, onFootnoteClick: ((String) -> Unit)?, start: Int, length: Int) {
    // When several link-like annotations are present, the last one in the list decides how the run
    // is wrapped.
    val linkAnnotation = run.annotations.lastOrNull { it.type == "link" || it.type == "footnote" || it.type == "citation" }
    val abbreviationAnnotation = run.annotations.lastOrNull { it.type == "abbreviation" }
    val abbreviationExpansion = abbreviationAnnotation?.attributes?.get("fullText")
    // Every annotation adds to the style in list order. merge lets later non-null fields override
    // earlier ones, so a later "emphasis" adds italic on top of an earlier "strong" bold.
    val runStyle = run.annotations.fold(SpanStyle()) { acc, annotation -> acc.merge(toRunStyle(annotation, style)) }
    val inner = AnnotatedString.Builder()
    val applyAbbreviation: AnnotatedString.Builder.() -> Unit = {
        appendAbbreviation(abbreviationExpansion, runStyle, run)
    }
    when (linkAnnotation?.type) {
        "citation" -> {
            // The citation mark uses the footnote font size and a superscript shift in the link
            // colour.
            val token = inner.pushLink(
                LinkAnnotation.Clickable(
                    tag = "citation",
                    styles = TextLinkStyles(SpanStyle(color = style.linkColor, fontSize = style.footnoteStyle.fontSize, baselineShift = BaselineShift.Superscript)),
                    linkInteractionListener = { },
                )
            )
            // The finally block pops the link even if the append throws, which keeps the builder's
            // push and pop stack balanced.
            try {
                inner.applyAbbreviation()
            } finally {
                inner.pop(token)
            }
        }
        "link" -> {
            // A missing target becomes an empty string, and the click handler passes it on
            // unchanged.
            val target = linkAnnotation.attributes["target"].orEmpty()
            // A "tag" attribute, when given, replaces the default "link" tag on the clickable
            // annotation.
            val tag = linkAnnotation.attributes["tag"] ?: "link"
            val token = inner.pushLink(
                LinkAnnotation.Clickable(tag = tag, styles = TextLinkStyles(SpanStyle(color = style.linkColor, textDecoration = TextDecoration.Underline)), linkInteractionListener = { onLinkClick?.invoke(target) })
            )
            try {
                inner.applyAbbreviation()
            } finally {
                inner.pop(token)
            }
        }
        "footnote" -> {
            // The footnote label is what the click passes to onFootnoteClick. A missing label
            // becomes an empty string.
            val label = linkAnnotation.attributes["label"].orEmpty()
            val token = inner.pushLink(
                LinkAnnotation.Clickable(
                    tag = "footnote",
                    styles = TextLinkStyles(SpanStyle(color = style.linkColor, fontSize = style.footnoteStyle.fontSize, baselineShift = BaselineShift.Superscript)),
                    linkInteractionListener = { onFootnoteClick?.invoke(label) },
                )
            )
            try {
                inner.applyAbbreviation()
            } finally {
                inner.pop(token)
            }
        }
        else -> inner.applyAbbreviation()
    }
    // The fully wrapped inner string is passed as one unit, together with the run's start offset
    // and untrimmed length.
    calculator.appendText(builder, inner.toAnnotatedString(), start, length)
}

/**
 * Maps one annotation type to the SpanStyle it adds. Unknown types add an empty style, so merging
 * them changes nothing.
 */
@Suppress("ComplexMethod", "CyclomaticComplexMethod")
fun toRunStyle(annotation: Annotation, style: StyleSpec): SpanStyle =
    when (annotation.type) {
        "strong" -> SpanStyle(fontWeight = FontWeight.Bold)
        "emphasis" -> SpanStyle(fontStyle = FontStyle.Italic)
        "inserted" -> style.insertedStyle
        "kbd" -> style.kbdStyle
        "highlight" -> SpanStyle(background = style.highlightColor)
        "underline" -> SpanStyle(textDecoration = TextDecoration.Underline)
        "strikethrough" -> style.strikethroughStyle
        "superscript" -> style.superscriptStyle
            .merge(SpanStyle(baselineShift = BaselineShift.Superscript))
        "subscript" -> style.subscriptStyle
            .merge(SpanStyle(baselineShift = BaselineShift.Subscript))
        "abbreviation" -> style.abbreviationStyle
        "html_code" -> style.inlineCodeStyle.copy(background = style.inlineCodeBackground)
        "inline_html" -> SpanStyle(color = Color.Gray, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
        "styled" -> {
            // Inline CSS-like style text is parsed only when the attribute is present. Otherwise
            // it stays null.
            val inlineStyle = annotation.attributes["style"]?.let { parseStyleAttribute(it) }
            // Class names from the "class" attribute; an absent attribute resolves an empty list
            val classes = annotation.attributes["class"]?.let { parseClassAttribute(it) } ?: emptyList()
            val classStyle = resolveClassStyle(classes, style)
            when {
                // The class style comes first in the merge, so inline style values win wherever
                // both set a field.
                inlineStyle != null && classStyle != null -> classStyle.merge(inlineStyle)
                inlineStyle != null -> inlineStyle
                classStyle != null -> classStyle
                else -> SpanStyle()
            }
        }
        else -> SpanStyle()
    }

private fun appendNode(builder: AnnotatedString.Builder, node: InlineWidgetElement, style: StyleSpec, constraints: TextStyle, calculator: WidthCalculator, locale: TextLocale, onLinkClick: ((String) -> Unit)?, onFootnoteClick: ((String) -> Unit)?, textMeasurer: TextRenderer, density: Density, textContext: TextMeasurer, viewContext: ViewContext?) {
    // Each widget type goes to its own appender. The TextSplit type is handled as a directive.
    when (val item = node.widget) {
        is TextNode -> appendTextNode(builder, item, style, constraints, calculator, textMeasurer, density)
        is SpoilerWidget -> appendSpoiler(builder, item, style, constraints, calculator, locale, onLinkClick, onFootnoteClick, textMeasurer, density, textContext, viewContext)
        is InlineCodeWidget -> appendInlineCode(builder, item, style, calculator, density, textContext, viewContext)
        is ImageWidget -> appendImage(builder, item, calculator, density)
        is TextSplit -> appendDirective(builder, item, style, calculator, locale, density)
        is RubyText -> appendRubyText(builder, item, style, calculator, density)
    }
}

private fun appendInlineCode(builder: AnnotatedString.Builder, code: InlineCodeWidget, style: StyleSpec, calculator: WidthCalculator, density: Density?, textContext: TextMeasurer?, viewContext: ViewContext?) {
    // Without a density, a text measurer and a view context, the code cannot be sized, so it falls
    // back to styled plain text.
    if (density == null || textContext == null || viewContext == null) {
        calculator.appendText(builder, code.code, style.inlineCodeStyle)
        return
    }
    val theme = InlineCodeThemes.resolve(viewContext)
    val size = inlineCodeSize(code.code, theme, density, textContext)
    // The measured width is rounded up to a whole pixel, so the placeholder is never narrower than
    // the code.
    calculator.appendWidget(builder, code, ceil(size.width), size.height) { renderInlineCode(code, theme) }
}

private fun appendImage(builder: AnnotatedString.Builder, image: ImageWidget, calculator: WidthCalculator, density: Density) {
    // A given width is in dp and is converted to pixels. For example, width 100 at density 2 gives
    // 200 px. A missing width uses the default image width.
    val width = with(density) { image.width?.let { it.dp.toPx() } ?: TextDefaults.defaultImageWidth.toPx() }
    val height = with(density) { image.height?.let { it.dp.toPx() } ?: TextDefaults.defaultImageHeight.toPx() }
    calculator.appendWidget(builder, image, width, height) { renderImage(image) }
}

private fun appendTextNode(builder: AnnotatedString.Builder, node: TextNode, style: StyleSpec, constraints: TextStyle, calculator: WidthCalculator, textMeasurer: TextRenderer, density: Density?) {
    // The calculator is reset before each TextNode is measured.
    calculator.reset()
    // The text is trimmed before rendering, using the theme's text node font size and colour.
    val result = textMeasurer.render(
        node.text.trim(),
        TextMeasureRequest(style.textNodeFontSize.sp, style.textNodeColor),
    )
    // If rendering gives no result, the untrimmed text is appended with the surrounding text
    // style.
    if (result == null) {
        calculator.appendText(builder, node.text, constraints.toSpanStyle())
        return
    }
    calculator.appendWidget(builder, node, result, density)
}

private fun appendSpoiler(builder: AnnotatedString.Builder, spoiler: SpoilerWidget, style: StyleSpec, constraints: TextStyle, calculator: WidthCalculator, locale: TextLocale, onLinkClick: ((String) -> Unit)?, onFootnoteClick: ((String) -> Unit)?, textMeasurer: TextRenderer, density: Density?, textContext: TextMeasurer?, viewContext: ViewContext?) {
    // The unit is dropped and only the number is used. It acts as an sp value in the formulas
    // below.
    val fontSize = style.textStyle.fontSize.value
    // Weighted character count in tenths: non-ASCII = 12, ASCII = 7
    val weightedLength = spoiler.plainText.sumOf { if (it.code > 0x7F) 12 else 7 }
    // Width is the weighted length in characters, scaled by fontSize/16, plus 8 sp of padding. For
    // "abc" at 16 sp: 21/10 × 1 + 8 = 10.1 sp, which is 20.2 px at density 2 and font scale 1.
    val placeholderWidth = placeholderSize(density, weightedLength / 10f * (fontSize / 16f) + 8f)
    // Height is 1.5 line units. At 16 sp that is 24 sp.
    val placeholderHeight = placeholderSize(density, fontSize * 1.5f)
    calculator.appendWidget(
        builder = builder,
        origin = spoiler,
        width = placeholderWidth,
        height = placeholderHeight,
    ) {
        // The spoiler's children are rendered later by this composable, inside the reserved
        // placeholder.
        renderSpoiler(spoiler, style, constraints, locale, onLinkClick, onFootnoteClick, textMeasurer, density, textContext, viewContext)
    }
}

private fun appendDirective(builder: AnnotatedString.Builder, directive: TextSplit, style: StyleSpec, calculator: WidthCalculator, locale: TextLocale, density: Density?) {
    // A directive gets a placeholder only if the locale has a renderer for its name. Otherwise its
    // content is shown as text.
    val renderer = locale.rendererFor(directive.name)
    if (renderer != null) {
        val fontSize = style.textStyle.fontSize.value
        // This uses the same weighting as the spoiler: 12 tenths for each non-ASCII character and
        // 7 for each ASCII character.
        val weightedLength = directive.content.sumOf { if (it.code > 0x7F) 12 else 7 }
        val placeholderWidth = placeholderSize(density, weightedLength / 10f * (fontSize / 16f) + 8f)
        val placeholderHeight = placeholderSize(density, fontSize * 1.5f)
        calculator.appendWidget(
            builder = builder,
            origin = directive,
            width = placeholderWidth,
            height = placeholderHeight,
        ) {
            renderDirective(renderer, directive)
        }
    } else {
        // The text fallback shows the raw content in monospace, in the link colour, at 0.875 of
        // the body size. At 16 sp that is 14 sp.
        calculator.appendText(
            builder,
            directive.content,
            SpanStyle(
                color = style.linkColor,
                fontSize = style.textStyle.fontSize * 0.875f,
                fontFamily = FontFamily.Monospace,
            ),
        )
    }
}

private fun appendRubyText(builder: AnnotatedString.Builder, ruby: RubyText, style: StyleSpec, calculator: WidthCalculator, density: Density?) {
    val fontSize = style.textStyle.fontSize.value
    // Only the base text is weighted here. The annotation text above it is left out of the width.
    val weightedLength = ruby.base.sumOf { if (it.code > 0x7F) 12 else 7 }
    // Padding is 2 sp instead of 8. The height of 2 line units makes room for the annotation above
    // the base.
    val placeholderWidth = placeholderSize(density, weightedLength / 10f * (fontSize / 16f) + 2f)
    val placeholderHeight = placeholderSize(density, fontSize * 2f)
    calculator.appendWidget(
        builder = builder,
        origin = ruby,
        width = placeholderWidth,
        height = placeholderHeight,
    ) {
        renderRubyText(ruby, style)
    }
}

// Converts an sp value to pixels when a density is available.
private fun placeholderSize(density: Density?, value: Float): Float =
    if (density != null) with(density) { value.sp.toPx() } else value

/**
 * Wraps the run text in an optional abbreviation string annotation and an optional style.
 */
private fun AnnotatedString.Builder.appendAbbreviation(fullText: String?, spanStyle: SpanStyle, run: TextRun) {
    if (!fullText.isNullOrEmpty()) {
        // The annotation is pushed before the style and popped after it, so the two nest properly.
        pushStringAnnotation("abbreviation", fullText)
    }
    // An empty style is not pushed, which keeps spans without effect out of the result.
    if (spanStyle != SpanStyle()) {
        val token = pushStyle(spanStyle)
        try {
            append(run.text)
        } finally {
            pop(token)
        }
    } else {
        append(run.text)
    }
    if (!fullText.isNullOrEmpty()) {
        // This pop takes the most recent push, which is the abbreviation annotation, because the
        // style was already popped.
        pop()
    }
}

@Composable
private fun renderInlineCode(code: InlineCodeWidget, theme: InlineCodeTheme) {
    InlineCodeRenderer(code.code, theme = theme)
}

@Composable
private fun renderImage(image: ImageWidget) {
    // All image fields are passed on as given, including a null width or height.
    val imageParams = ImageParams(
        image.url,
        image.alt,
        image.title,
        image.width,
        image.height,
        image.attributes,
    )
    // Check per-node renderer override first
    val perNodeRenderer = LocalImageRenderer.current
    // A renderer supplied through the composition local takes priority and gets an empty Modifier.
    if (perNodeRenderer != null) {
        perNodeRenderer(imageParams, Modifier)
    }
    // Otherwise fall back to the default image
    else {
        DefaultImage(imageParams)
    }
}

@Composable
private fun renderSpoiler(
    spoiler: SpoilerWidget,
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
    // The spoiler's children are rendered through InlineRenderers with the same callbacks and
    // contexts, so links and footnotes inside a spoiler behave like those outside it.
    InlineRenderers(
        spoiler.children,
        style,
        constraints,
        locale,
        onLinkClick,
        onFootnoteClick,
        textMeasurer,
        density,
        textContext,
        viewContext,
    )
}

@Composable
private fun renderDirective(renderer: @Composable (DirectiveData) -> Unit, directive: TextSplit) {
    // Name, attributes and content are packed into one value for the locale's renderer.
    val data = DirectiveData(directive.name, directive.attributes, directive.content)
    renderer(data)
}

@Composable
private fun renderRubyText(ruby: RubyText, style: StyleSpec) {
    // The base text and its annotation are drawn together, sized to the placeholder reserved in
    // appendRubyText.
    InlineRubyText(ruby.base, ruby.annotation, style)
}
