/*
 * Holds what one paragraph's build produces, shared by drawing and wrapping: text with one
 * placeholder character per widget, placeholder sizes and composables keyed by the same LayoutId,
 * and the inline elements for line wrapping.
 */
package markdown.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import richtext.layout.InlineContent
import richtext.layout.InlinePlaceholderLayoutSpec

/**
 * A paragraph's inline model: the styled text, each widget's placeholder and content, and the
 * inline elements that the layout wraps.
 */
class WidgetLayout internal constructor(
    val text: AnnotatedString,
    private val widths: Map<LayoutId, InlinePlaceholderLayoutSpec>,
    private val inlineContent: InlineContent,
    val inlineWidgets: Map<LayoutId, @Composable () -> Unit>,
) {
    internal fun inlineContent(): InlineContent = inlineContent

    internal fun placeholders(): Map<LayoutId, InlinePlaceholderLayoutSpec> = widths

    internal fun elementCount(): Int = inlineContent.elements.size
}
