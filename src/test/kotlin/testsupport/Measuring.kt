/*
 * Shared text measuring for the tests: a fixed density, a left-to-right TextMeasurer with the
 * default font resolver, and a TextRenderer built on that measurer.
 */
package testsupport

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import render.TextRenderer

// Text measuring with no display, at one pixel per dp.
val density = Density(1f)
val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
/**
 * Measures the text with only the request's font size and colour, so it always returns a result;
 * tests that need a failed render pass their own renderer.
 */
val renderer = TextRenderer { text, request ->
    measurer.measure(text, TextStyle(fontSize = request.fontSize, color = request.color))
}
