package richtext.layout

import directive.TextLocale
import render.TextRenderer as TextMeasurer
import androidx.compose.ui.text.TextMeasurer as TextContext
import androidx.compose.ui.text.font.FontFamily as FontSet
import theme.StyleSpec
import androidx.compose.ui.unit.Density
import view.ViewContext
import kotlin.Unit

internal fun createLayoutKey(
    theme: StyleSpec,
    viewContext: ViewContext?,
    locale: TextLocale,
    fontSet: FontSet?,
    onLinkClick: ((String) -> Unit)?,
    onChecklistToggle: ((String) -> Unit)?,
    density: Density,
    context: TextContext,
    measurer: TextMeasurer,
): LayoutKey {
    // Density scale and font scale enter the key as raw float bits, so any change in either, even
    // between -0f and 0f, produces a different key.
    return LayoutKey(
        size = StyleKey.of(theme),
        origin = StyleKey.of(viewContext),
        locale = ValueKey.of(locale),
        padding = StyleKey.of(fontSet),
        widthBits = density.density.toBits(),
        heightBits = density.fontScale.toBits(),
        fonts = ValueKey.of(context),
        density = ValueKey.of(measurer),
        textMeasurer = ValueKey.of(onLinkClick),
        callbacks = ValueKey.of(onChecklistToggle),
    )
}
