package theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The styles that inline markdown is drawn with.
 */
data class StyleSpec(
    val textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    val linkColor: Color = Color(0xFF1565C0),
    val footnoteStyle: SpanStyle = SpanStyle(fontSize = 11.sp),
    val insertedStyle: SpanStyle = SpanStyle(textDecoration = TextDecoration.Underline, color = Color(0xFF2E7D32)),
    val kbdStyle: SpanStyle = SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0xFFE0E0E0)),
    val highlightColor: Color = Color(0xFFFFF59D),
    val strikethroughStyle: SpanStyle = SpanStyle(textDecoration = TextDecoration.LineThrough),
    val superscriptStyle: SpanStyle = SpanStyle(fontSize = 11.sp),
    val subscriptStyle: SpanStyle = SpanStyle(fontSize = 11.sp),
    val abbreviationStyle: SpanStyle = SpanStyle(textDecoration = TextDecoration.Underline),
    val inlineCodeStyle: SpanStyle = SpanStyle(fontFamily = FontFamily.Monospace, color = Color(0xFFC62828)),
    val inlineCodeBackground: Color = Color(0xFFF5F5F5),
    val textNodeFontSize: Float = 16f,
    val textNodeColor: Color = Color(0xFF6A1B9A),
    val collapsedSpacing: Dp = 8.dp,
    val classStyles: Map<String, SpanStyle> = emptyMap(),
)
