package markdown.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import richtext.layout.InlinePlaceholderLayoutSpec
import richtext.layout.ParagraphText

/**
 * A paragraph's inline model: the styled text, each widget's placeholder and content, and the
 * inline elements that the layout wraps.
 */
class WidgetLayout internal constructor(
    val text: AnnotatedString,
    private val widths: Map<LayoutId, InlinePlaceholderLayoutSpec>,
    private val paragraphText: ParagraphText,
    val inlineWidgets: Map<LayoutId, @Composable () -> Unit>,
) {
    internal fun inlineContent(): ParagraphText = paragraphText

    internal fun placeholders(): Map<LayoutId, InlinePlaceholderLayoutSpec> = widths

    internal fun elementCount(): Int = paragraphText.elements.size
}
