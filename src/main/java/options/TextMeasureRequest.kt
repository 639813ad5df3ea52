/*
 * The only two style properties a TextRenderer receives for a text node.
 */
package options

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

data class TextMeasureRequest(val fontSize: TextUnit, val color: Color)
