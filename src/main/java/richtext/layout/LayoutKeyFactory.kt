/*
 * Builds a LayoutKey from the inputs of an inline layout. Styles, locale, measurers and callbacks
 * are wrapped in StyleKey or ValueKey, and the density and font scale floats are stored as their
 * raw bits.
 */
package richtext.layout

import directive.TextLocale
import render.TextRenderer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import theme.StyleSpec
import androidx.compose.ui.unit.Density
import view.ViewContext

internal fun createLayoutKey(
    theme: StyleSpec,
    viewContext: ViewContext?,
    locale: TextLocale,
    fontSet: FontFamily?,
    onLinkClick: ((String) -> Unit)?,
    onChecklistToggle: ((String) -> Unit)?,
    density: Density,
    context: TextMeasurer,
    measurer: TextRenderer,
): LayoutKey {
    // Comparing bits makes density matching exact. For example, 2.0 always matches 2.0, while 0.0
    // and -0.0 differ because their bit patterns differ.
    return LayoutKey(
        theme = StyleKey.of(theme),
        viewContext = StyleKey.of(viewContext),
        locale = ValueKey.of(locale),
        fontSet = StyleKey.of(fontSet),
        densityBits = density.density.toBits(),
        fontScaleBits = density.fontScale.toBits(),
        context = ValueKey.of(context),
        measurer = ValueKey.of(measurer),
        onLinkClick = ValueKey.of(onLinkClick),
        onChecklistToggle = ValueKey.of(onChecklistToggle),
    )
}
