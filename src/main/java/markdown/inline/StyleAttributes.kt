/*
 * Turns inline style and class attributes into Compose span styles. parseStyleAttribute splits the
 * CSS into declarations, maps each one it understands to a small SpanStyle, and merges them in
 * order; parseColor serves both colour properties. Class attributes are split on whitespace,
 * looked up in the theme's classStyles, and merged the same way.
 */
package markdown.inline

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import theme.StyleSpec

/**
 * Keys are lower case because values are lower-cased before lookup.
 */
private val namedColors = mapOf(
    "black" to Color.Black,
    "darkgray" to Color.DarkGray,
    "gray" to Color.Gray,
    "lightgray" to Color.LightGray,
    "white" to Color.White,
    "red" to Color.Red,
    "green" to Color.Green,
    "blue" to Color.Blue,
    "yellow" to Color.Yellow,
    "cyan" to Color.Cyan,
    "magenta" to Color.Magenta,
    "transparent" to Color.Transparent,
)

/**
 * Reads an inline CSS style: color, background-color, font-weight, font-style, text-decoration and
 * font-size in px or sp. Returns null when no declaration is understood.
 */
fun parseStyleAttribute(css: String): SpanStyle? {
    var style: SpanStyle? = null
    // Empty pieces, such as the one after a trailing ';', get an empty name and fall to the else
    // branch.
    for (declaration in css.split(';')) {
        val name = declaration.substringBefore(':').trim().lowercase()
        // A declaration with no colon gets an empty value, which every branch rejects.
        val value = declaration.substringAfter(':', "").trim().lowercase()
        // Each branch yields null for a value it doesn't know, so one bad declaration is skipped
        // and the rest still apply. font-weight takes bold, normal or 1..1000. font-size needs a
        // px or sp suffix: "12px" gives 12.sp, while "12" or "1em" gives null.
        val parsed = when (name) {
            "color" -> parseColor(value)?.let { SpanStyle(color = it) }
            "background-color" -> parseColor(value)?.let { SpanStyle(background = it) }
            "font-weight" -> when (value) {
                "bold" -> FontWeight.Bold
                "normal" -> FontWeight.Normal
                else -> value.toIntOrNull()?.takeIf { it in 1..1000 }?.let { FontWeight(it) }
            }?.let { SpanStyle(fontWeight = it) }
            "font-style" -> when (value) {
                "italic" -> FontStyle.Italic
                "normal" -> FontStyle.Normal
                else -> null
            }?.let { SpanStyle(fontStyle = it) }
            "text-decoration" -> when (value) {
                "underline" -> TextDecoration.Underline
                "line-through" -> TextDecoration.LineThrough
                "none" -> TextDecoration.None
                else -> null
            }?.let { SpanStyle(textDecoration = it) }
            "font-size" -> (value.removeSuffix("px").takeIf { it != value } ?: value.removeSuffix("sp").takeIf { it != value })
                ?.trim()?.toFloatOrNull()?.let { SpanStyle(fontSize = it.sp) }
            else -> null
        }
        if (parsed != null) {
            // Later declarations merge over earlier ones, so "color: red; color: blue" ends blue.
            style = style?.merge(parsed) ?: parsed
        }
    }
    return style
}

// #rgb, #rrggbb or one of Compose's named colours.
private fun parseColor(value: String): Color? {
    // Without '#' only the names above match; anything else, rgb() included, gives null.
    if (!value.startsWith("#")) {
        return namedColors[value]
    }
    val hex = value.substring(1)
    val full = when (hex.length) {
        // Each digit is doubled: "#f80" becomes "ff8800".
        3 -> hex.map { "$it$it" }.joinToString("")
        6 -> hex
        else -> return null
    }
    // Non-hex digits make toLongOrNull fail; the alpha byte is forced opaque, so "#ff0000" gives
    // 0xFFFF0000.
    return full.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}

/**
 * Splits on runs of whitespace and drops the empty pieces that leading or trailing spaces leave,
 * so "  a  b " gives [a, b].
 */
fun parseClassAttribute(s: String): List<String> = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

/**
 * Merges the theme's styles of the named classes in order. Returns null when no class is known.
 */
fun resolveClassStyle(classes: List<String>, style: StyleSpec): SpanStyle? =
    classes.mapNotNull { style.classStyles[it] }.reduceOrNull { acc, next -> acc.merge(next) }
