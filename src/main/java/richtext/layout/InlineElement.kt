/*
 * Models inline content as one of three pieces: styled text, a sized placeholder box tied to a
 * layout id, or a line break. Source offsets may be null.
 */
package richtext.layout

import markdown.inline.LayoutId
import androidx.compose.ui.text.AnnotatedString

internal sealed interface InlineElement {
    data class TextRun(
        val annotated: AnnotatedString,
        val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : InlineElement

    data class InlineRun(
        val id: LayoutId,
        val placeholder: InlinePlaceholderLayoutSpec,
        val sourceStart: Int?,
        val sourceEnd: Int?,
    ) : InlineElement

    data object Newline : InlineElement
}
