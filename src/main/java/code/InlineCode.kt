/*
 * Styles inline code and draws it as one unwrapped monospace line on a tinted box, with the
 * palette picked from the view's dark flag. inlineCodeSize predicts the box that
 * InlineCodeRenderer draws: the text plus padding on each side. That lets space be reserved before
 * composition. The two agree only while they share the style, softWrap and maxLines.
 */
package code

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import view.ViewContext

data class InlineCodeTheme(val textStyle: TextStyle, val background: Color, val padding: Dp)

object InlineCodeThemes {
    private val light = InlineCodeTheme(
        TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp, color = Color(0xFF212121)),
        Color(0xFFEEEEEE),
        3.dp,
    )
    private val dark = InlineCodeTheme(
        TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp, color = Color(0xFFF5F5F5)),
        Color(0xFF37474F),
        3.dp,
    )

    fun resolve(viewContext: ViewContext): InlineCodeTheme = if (viewContext.darkTheme) dark else light
}

/**
 * The measured code plus the theme's padding on each side, in pixels.
 */
fun inlineCodeSize(code: String, theme: InlineCodeTheme, density: Density, textMeasurer: TextMeasurer): Size {
    // One line with no wrapping, as in the renderer, so the width grows with the code rather than
    // with the space available.
    val measured = textMeasurer.measure(code, theme.textStyle, softWrap = false, maxLines = 1, density = density)
    val padding = with(density) { theme.padding.toPx() }
    // Example: text measured at 70 by 17 px with 3.dp at density 2 gives 6 px of padding and a
    // size of 82 by 29.
    return Size(measured.size.width + 2 * padding, measured.size.height + 2 * padding)
}

@Composable
fun InlineCodeRenderer(code: String, theme: InlineCodeTheme) {
    BasicText(
        code,
        Modifier.background(theme.background).padding(theme.padding),
        style = theme.textStyle,
        softWrap = false,
        maxLines = 1,
    )
}
