/*
 * Fallback sizes for images that lack a dimension, and spacing for collapsed layouts.
 */
package defaults

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TextDefaults {
    val defaultImageWidth: Dp = 48.dp
    val defaultImageHeight: Dp = 32.dp

    // Room that collapsed content reserves below its text.
    val collapsedExtraHeight: Dp = 24.dp
}
