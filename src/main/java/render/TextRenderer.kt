/*
 * A fun interface, so a lambda taking the text and the request can serve as the renderer, as the
 * example does with a TextMeasurer.
 */
package render

import androidx.compose.ui.text.TextLayoutResult
import options.TextMeasureRequest

/**
 * Renders a text node; the library's caller hands it in. Null means the text can't be rendered
 * and falls back to plain text.
 */
fun interface TextRenderer {
    fun render(text: String, request: TextMeasureRequest): TextLayoutResult?
}
